/*
 * Keeps a journal of capture records in private SharedPreferences, one JSON string per UUID key,
 * and stores each capture's media as a MediaStore entry that stays pending (hidden) until its
 * content is checked. create validates the capture context, journals a record and inserts the
 * entry; for photos it also creates an empty private staging file, which cameraOutput exposes
 * through a FileProvider URI for the camera to write to. acceptReturnedPhoto copies content a
 * camera returned at a different URI, and finish copies the staged photo into MediaStore, checks
 * or repairs the content, publishes it and marks the record ready. pending retries unfinished
 * records, acknowledge and cancelEmpty close them, and beginWatermark/finishWatermark attach a
 * second published copy. Most methods are synchronized on the instance, so read-modify-save steps
 * on the journal do not interleave.
 */
package org.evdemex.workbench;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaRepository {
	private final Context appContext;
	private final ContentResolver resolver;
	private final File cameraDirectory;
	private final SharedPreferences journal;
	MediaRepository(Context context){
		appContext=context.getApplicationContext();
		// Photos are first written here in app-private storage; finish later copies them into the
		// MediaStore entry.
		cameraDirectory=new File(context.getFilesDir(),"camera-capture");
		resolver=context.getContentResolver();
		journal=context.getSharedPreferences("capture_journal_v1",Context.MODE_PRIVATE);
	}
	synchronized JSONObject read(String identifier)throws Exception{
		// Only strings shaped like UUID.randomUUID().toString() pass: 36 characters of lowercase
		// hex and hyphens.
		if(!identifier.matches("[a-f0-9-]{36}"))throw new IllegalArgumentException("文件标识无效");
		String value=journal.getString(identifier,null);
		if(value==null)throw new IllegalArgumentException("本机采集记录不存在");
		return new JSONObject(value);
	}
	synchronized void save(JSONObject record)throws Exception{
		// commit writes synchronously and returns false on failure, so a lost journal write
		// surfaces as an exception to the caller.
		if(!journal.edit().putString(record.getString("id"),record.toString()).commit())
			throw new IllegalStateException("手机采集记录写入失败，请检查剩余空间");
	}
	synchronized JSONObject create(JSONObject context,String type)throws Exception{
		// Engineering scope allows photo or video, with category construction, publicity or other,
		// and publicity also needs a stepId; any other scope allows only photo or audio.
		boolean engineering="engineering".equals(context.optString("scope"));
		if(engineering){
			if(!type.equals("photo")&&!type.equals("video"))throw new IllegalArgumentException("工程影像仅支持照片或视频");
			String category=context.optString("category");
			if(!category.equals("construction")&&!category.equals("publicity")&&!category.equals("other"))throw new IllegalArgumentException("影像分类无效");
			if(category.equals("publicity")&&context.optString("stepId").isEmpty())throw new IllegalArgumentException("请先选择公示流程");
		}else if(!type.equals("photo")&&!type.equals("audio"))throw new IllegalArgumentException("扫楼采集类型无效");
		String[] requiredValues=engineering?new String[]{"projectId","memberId"}:
				new String[]{"projectId","scanTaskId","memberId","building","roomNo"};
		for(String key:requiredValues)if(context.optString(key).isEmpty())throw new IllegalArgumentException("缺少采集归属："+key);
		// Audio starts as "recording" and other types as "capturing"; any state other than ready,
		// imported or cancelled is retried by pending.
		JSONObject record=new JSONObject().put("id",UUID.randomUUID().toString()).put("type",type)
				.put("context",context).put("createdAt",System.currentTimeMillis()).put("state",type.equals("audio")?"recording":"capturing");
		// Saved before the MediaStore insert, so a record exists even if createFile throws;
		// without an "original" field pending skips it.
		save(record);
		Uri output=createFile(record,false);
		try{
			record.put("original",output.toString());
			// This save also persists the "directory" field that createFile put into the record.
			save(record);
			if(type.equals("photo")){
				if(!cameraDirectory.isDirectory()&&!cameraDirectory.mkdirs())throw new IOException("无法建立拍照目录");
				File stage=PhotoFiles.stage(cameraDirectory,record.getString("id"));
				// The id is a fresh UUID, so an existing staging file means a name clash; failing
				// here keeps another capture's data from being reused.
				if(!stage.createNewFile())throw new IOException("拍照文件已存在");
				record.put("cameraStaged",true);
				save(record);
			}
			return record;
		}catch(Exception error){resolver.delete(output,null,null);throw error;}
	}
	private Uri createFile(JSONObject record,boolean watermark)throws Exception{
		JSONObject context=record.getJSONObject("context");
		boolean audio=record.getString("type").equals("audio"),video=record.getString("type").equals("video");
		boolean engineering="engineering".equals(context.optString("scope"));
		// Project folder is segment(projectName, or projectId if no name) + "_" +
		// segment(projectId), shared by both scopes.
		String projectDirectory=MediaNames.segment(context.optString("projectName",context.optString("projectId")))+"_"
				+MediaNames.segment(context.optString("projectId"));
		// Scan captures nest building / unit (default 无单元) / room, where room falls back to
		// roomNo.
		String scanDirectory=projectDirectory+"/"+MediaNames.segment(context.optString("building"))+"/"
				+MediaNames.segment(context.optString("unit","无单元"))+"/"
				+MediaNames.segment(context.optString("room",context.optString("roomNo")));
		String directory=(audio?Environment.DIRECTORY_MUSIC:Environment.DIRECTORY_PICTURES)+"/维修工作台/"+scanDirectory+"/";
		String name=MediaNames.filename(context.optString("projectName",context.optString("projectId")),
				context.optString("building"),context.optString("unit"),context.optString("floor","?"),context.optString("roomNo"),
				record.getLong("createdAt"),record.getString("id"),audio,watermark);
		if(engineering){
			String category=context.optString("category").equals("publicity")?"公示照片":
					context.optString("category").equals("construction")?"施工影像":"其他影像";
			String stepDirectory=context.optString("stepId").isEmpty()?"未关联流程":
					MediaNames.segment(context.optString("stepName",context.optString("stepId")))+"_"+
					MediaNames.segment(context.optString("stepId"));
			directory=(video?Environment.DIRECTORY_MOVIES:Environment.DIRECTORY_PICTURES)+
					"/维修工作台/工程影像/"+projectDirectory+"/"+category+"/"+stepDirectory+"/";
			// Engineering names are project, category, createdAt as a 15-character yyyyMMdd-HHmmss
			// stamp in the device time zone, then the id, so names stay unique per record.
			name=MediaNames.segment(context.optString("projectName",context.optString("projectId")))+"_"+category+"_"+
					new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.ROOT)
							.format(new Date(record.getLong("createdAt")))+"_"+record.getString("id")+
					(watermark?"_水印":"")+(video?".mp4":".jpg");
		}
		ContentValues values=new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME,name);
		values.put(MediaStore.MediaColumns.MIME_TYPE,video?"video/mp4":audio?"audio/wav":"image/jpeg");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH,directory);
		// IS_PENDING=1 keeps the entry invisible to other apps until publish clears it.
		values.put(MediaStore.MediaColumns.IS_PENDING,1);
		Uri collection=video?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:audio?MediaStore.Audio.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri output=resolver.insert(collection,values);
		if(output==null)throw new IllegalStateException("无法创建系统副本，请检查剩余空间");
		// Only set on the record here; the caller is responsible for saving it.
		record.put("directory",directory);
		return output;
	}
	synchronized JSONObject finish(String id)throws Exception{
		JSONObject record=read(id);
		Uri output=Uri.parse(record.getString("original"));
		// The copy is skipped once the record is ready or imported, so a repeated finish does not
		// rewrite an already published original.
		if(record.optBoolean("cameraStaged")&&!record.optString("state").equals("ready")&&!record.optString("state").equals("imported")){
			File source=PhotoFiles.stage(cameraDirectory,id);
			// An empty staging file means the camera wrote nothing; the copy is skipped and the
			// size check below then fails.
			if(source.length()>0){
				PhotoFiles.validate(source);
				BitmapFactory.Options bounds=new BitmapFactory.Options();
				bounds.inJustDecodeBounds=true;
				// inJustDecodeBounds reads only the dimensions without allocating pixels;
				// non-positive sizes mean the file is not a decodable image.
				BitmapFactory.decodeFile(source.getAbsolutePath(),bounds);
				if(bounds.outWidth<=0||bounds.outHeight<=0)
					throw new IllegalStateException("相机原图格式无效，文件已保留");
				try(InputStream input=new FileInputStream(source);
					FileOutputStream target=new ParcelFileDescriptor.AutoCloseOutputStream(
						resolver.openFileDescriptor(output,"rwt"))){
					copy(input,target);target.getFD().sync();
					if(target.getChannel().size()!=source.length())throw new IOException("照片副本写入不完整");
				}
			}
		}
		// Audio needs more than its 44-byte header; other types need at least one byte.
		if(size(output)<=(record.getString("type").equals("audio")?44:0))throw new IllegalStateException("尚无完整采集内容");
		if(record.getString("type").equals("audio"))repairWav(output);
		else{
			try{
				if(record.getString("type").equals("video"))validateVideo(output);
				else validatePhoto(output);
			}catch(Exception error){
				// A failed check still publishes the file so it can be inspected, and the record
				// is saved as incomplete before the error is rethrown.
				publish(output);record.put("state","incomplete");save(record);throw error;
			}
		}
		publish(output);
		record.put("state","ready");
		save(record);
		// The staging file is removed only after the MediaStore copy is published and the ready
		// state is saved; a failed revoke does not block cleanup.
		if(record.optBoolean("cameraStaged")){
			try{appContext.revokeUriPermission(cameraOutput(id),Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);}
			catch(Exception ignored){}
			PhotoFiles.stage(cameraDirectory,id).delete();
		}
		return description(record);
	}
	synchronized Uri cameraOutput(String id)throws Exception{
		JSONObject record=read(id);
		// Videos are written by the camera straight into the MediaStore entry; photos go to the
		// staged file via FileProvider.
		if(record.getString("type").equals("video"))return Uri.parse(record.getString("original"));
		if(!record.optBoolean("cameraStaged"))throw new IllegalArgumentException("不是当前相机输出文件");
		return FileProvider.getUriForFile(appContext,"org.evdemex.workbench.camera-files",PhotoFiles.stage(cameraDirectory,id));
	}
	/**
	 * Handles cameras that return their result at another content URI instead of writing to the
	 * supplied output.
	 */
	synchronized void acceptReturnedPhoto(String id,Uri returned)throws Exception{
		JSONObject record=read(id);
		if(record.getString("type").equals("video")){
			Uri output=Uri.parse(record.getString("original"));
			// Copies only into a still-empty entry, so content the camera already wrote directly
			// is never overwritten.
			if(returned==null||!"content".equals(returned.getScheme())||returned.equals(output)||
					size(output)!=0)return;
			try(InputStream input=resolver.openInputStream(returned);
				FileOutputStream out=new ParcelFileDescriptor.AutoCloseOutputStream(
					resolver.openFileDescriptor(output,"rwt"))){
				if(input==null)throw new IOException("相机视频无法读取");
				copy(input,out);out.getFD().sync();
			}
			return;
		}
		if(!record.optBoolean("cameraStaged")||returned==null||!"content".equals(returned.getScheme()))return;
		File source=PhotoFiles.stage(cameraDirectory,id);
		// Skipped when the staging file already has data or the camera returned the staging URI
		// itself.
		if(source.length()>0||returned.equals(cameraOutput(id)))return;
		try(InputStream input=resolver.openInputStream(returned);FileOutputStream output=new FileOutputStream(source)){
			if(input==null)throw new IOException("相机原图无法读取");
			copy(input,output);output.getFD().sync();
		}
	}
	private static void copy(InputStream input,FileOutputStream output)throws IOException{
		// Reads in 64 KiB chunks until end of stream; neither stream is closed here.
		byte[]buffer=new byte[65536];for(int bytes;(bytes=input.read(buffer))!=-1;)output.write(buffer,0,bytes);
	}
	/**
	 * Returns the larger of the MediaStore copy and the staging file, e.g. a 2,000,000-byte staged
	 * photo not yet copied gives 2,000,000.
	 */
	synchronized long retainedPhotoBytes(String id)throws Exception{
		JSONObject record=read(id);
		return Math.max(record.has("original")?size(Uri.parse(record.getString("original"))):0,
				record.optBoolean("cameraStaged")?PhotoFiles.stage(cameraDirectory,id).length():0);
	}
	synchronized JSONArray pending(String exceptId)throws Exception{
		JSONArray result=new JSONArray();
		for(String id:journal.getAll().keySet()){
			JSONObject record=read(id);String state=record.optString("state");
			// Imported, cancelled and never-filed records, plus the one the caller is still
			// capturing, are left out.
			if(id.equals(exceptId)||state.equals("imported")||state.equals("cancelled")||!record.has("original"))continue;
			if(!state.equals("ready")){
				// A record that still fails to finish is skipped for now and stays in the journal
				// for a later call; the record is re-read because finish saved the ready state.
				try{finish(id);record=read(id);}catch(Exception ignored){continue;}
			}
			result.put(description(record));
		}
		return result;
	}
	synchronized void acknowledge(String id)throws Exception{
		// Imported records are excluded from pending from then on.
		JSONObject record=read(id);record.put("state","imported");save(record);
	}
	synchronized void cancelEmpty(String id)throws Exception{
		JSONObject record=read(id);
		// Cancels only when neither the staging file nor the MediaStore copy holds any bytes, so
		// captured data is never discarded here.
		if(record.optBoolean("cameraStaged")&&PhotoFiles.stage(cameraDirectory,id).length()>0)return;
		if(record.has("original")&&size(Uri.parse(record.getString("original")))>0)return;
		if(record.has("original"))resolver.delete(Uri.parse(record.getString("original")),null,null);
		if(record.optBoolean("cameraStaged"))PhotoFiles.stage(cameraDirectory,id).delete();
		record.put("state","cancelled");save(record);
	}
	synchronized Uri beginWatermark(String id)throws Exception{
		JSONObject record=read(id);
		if(!record.getString("type").equals("photo"))throw new IllegalArgumentException("仅照片可保存水印");
		// An earlier unfinished watermark entry is deleted so repeated calls do not leave several
		// hidden entries.
		if(record.has("pendingWatermark"))resolver.delete(Uri.parse(record.getString("pendingWatermark")),null,null);
		Uri output=createFile(record,true);
		try{record.put("pendingWatermark",output.toString());save(record);return output;}
		catch(Exception error){resolver.delete(output,null,null);throw error;}
	}
	synchronized JSONObject finishWatermark(String id,Uri watermark)throws Exception{
		if(size(watermark)<=0)throw new IllegalStateException("水印副本为空");
		JSONObject record=read(id);
		// Only the URI handed out by beginWatermark can be published, and only while it is still
		// the pending one.
		if(!watermark.toString().equals(record.optString("pendingWatermark")))
			throw new IllegalStateException("水印副本已改变");
		publish(watermark);
		record.put("watermark",watermark.toString()).remove("pendingWatermark");save(record);
		return description(record);
	}
	InputStream open(String id,String path)throws Exception{
		if(!path.equals("original")&&!path.equals("watermark"))throw new IllegalArgumentException("路径无效");
		// A record without a watermark makes getString throw rather than open anything.
		return resolver.openInputStream(Uri.parse(read(id).getString(path)));
	}
	/**
	 * Opened without truncation, so callers can keep appending or patch bytes in place.
	 */
	ParcelFileDescriptor writable(Uri uri)throws Exception{return resolver.openFileDescriptor(uri,"rw");}
	void exposeRecording(String id)throws Exception{
		JSONObject record=read(id);
		// Publishes an audio entry once it holds at least one byte beyond the WAV header.
		if(record.getString("type").equals("audio")&&size(Uri.parse(record.getString("original")))>44)
			publish(Uri.parse(record.getString("original")));
	}
	private long size(Uri uri)throws Exception{
		// A null descriptor counts as size 0.
		try(ParcelFileDescriptor descriptor=resolver.openFileDescriptor(uri,"r")){return descriptor==null?0:descriptor.getStatSize();}
	}
	private void publish(Uri uri)throws Exception{
		ContentValues values=new ContentValues();values.put(MediaStore.MediaColumns.IS_PENDING,0);
		// Exactly one row must change, otherwise the entry is treated as not saved.
		if(resolver.update(uri,values,null,null)!=1)throw new IllegalStateException("系统副本未确认保存");
	}
	private void repairWav(Uri uri)throws Exception{
		// 44-byte WAV header; data is trimmed to whole 16-bit samples before the header is rewritten
		try(FileOutputStream output=new ParcelFileDescriptor.AutoCloseOutputStream(writable(uri))){
			// Example: a 1,045-byte file has 1,001 data bytes, trimmed to 1,000, so the file is
			// cut to 1,044 bytes and the header is rewritten for 1,000.
			long data=Math.max(0,output.getChannel().size()-44);data-=data%2;
			output.getChannel().truncate(44+data).position(0);output.write(MediaNames.wavHeader(data));output.getFD().sync();
		}
	}
	private void validatePhoto(Uri uri)throws Exception{
		// JPEG must start with the SOI marker and end with the EOI marker
		try(FileInputStream input=new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(uri,"r"))){
			long size=input.getChannel().size();
			// At least 4 bytes are required so the start and end markers cannot overlap.
			if(size<4||input.read()!=0xFF||input.read()!=0xD8)
				throw new IllegalStateException("相机没有返回完整JPEG原图，文件保留待检查");
			input.getChannel().position(size-2);
			if(input.read()!=0xFF||input.read()!=0xD9)
				throw new IllegalStateException("原图写入被打断，文件保留待检查");
		}
	}
	private void validateVideo(Uri uri)throws Exception{
		// MP4 files carry the "ftyp" box type at offset 4
		try(FileInputStream input=new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(uri,"r"))){
			byte[]head=new byte[12];
			// Needs a full 12-byte read; the track scan below then requires at least one video/
			// track, and the extractor is released on every path.
			if(input.read(head)!=12||head[4]!='f'||head[5]!='t'||head[6]!='y'||head[7]!='p')
				throw new IllegalStateException("相机没有返回 MP4 视频，原文件已保留");
		}
		MediaExtractor extractor=new MediaExtractor();
		try{
			extractor.setDataSource(appContext,uri,null);
			for(int i=0;i<extractor.getTrackCount();i++){
				String mime=extractor.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME);
				if(mime!=null&&mime.startsWith("video/"))return;
			}
			throw new IllegalStateException("视频尚未完整保存，原文件已保留");
		}finally{extractor.release();}
	}
	JSONObject description(JSONObject record)throws Exception{
		// Works on a copy made through toString, so the added url, mime, live size and systemSaved
		// fields never reach the journal.
		return new JSONObject(record.toString()).put("url","https://workbench.example/__native_media/"+record.getString("id")+"/original")
				.put("mime",record.getString("type").equals("video")?"video/mp4":
								record.getString("type").equals("audio")?"audio/wav":"image/jpeg")
				.put("size",size(Uri.parse(record.getString("original")))).put("systemSaved",true);
	}
}
