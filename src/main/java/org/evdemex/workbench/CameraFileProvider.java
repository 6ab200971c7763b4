/*
 * An empty FileProvider subclass; all file-sharing behaviour comes from androidx.
 */
package org.evdemex.workbench;

import androidx.core.content.FileProvider;

public final class CameraFileProvider extends FileProvider {
}
