/*
 * Reacts to the system's download-complete broadcast. It looks up the finished download's id in
 * private preferences, resolves the stored value to a file URI through the shared DownloadManager,
 * and takes a display name from that URI. It then posts a notification whose tap opens a chooser
 * for the file. Other code must assign the static manager before a broadcast arrives.
 */
package com.evvelio.unitysdk;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Shows a notification when a download tracked under the "VadrFileDownloader" preferences
 * finishes. Downloads with no stored entry, and failed or cancelled ones, which have no file, are
 * ignored.
 */
public class DownLoadCompleteReceiver extends BroadcastReceiver
	{
		
				
		/**
		 * Shared by every receiver instance; onReceive reads it but never assigns it, so it has to
		 * be set before any tracked download completes.
		 */
		public static DownloadManager myDm;
	    public void onReceive(Context context, Intent intent)
	     {
	                        
	                        
	      String action = intent.getAction();
	      if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
	      {        
	          // A broadcast without the extra yields 0, which is then looked up like any other id.
	          long downloadId= intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	
	          SharedPreferences sharedPref = context.getSharedPreferences("VadrFileDownloader", Context.MODE_PRIVATE);
	          // Preferences map the download id, as a decimal string, to the id passed on to the
	          // manager; -1 means no entry, so id 42 with no key "42" posts nothing.
	          long refId = sharedPref.getLong(String.valueOf(downloadId), -1);

	          if (!(refId == -1))
	          {
		          Uri myUri = myDm.getUriForDownloadedFile(refId);
		          if (myUri == null)
		          {
		              return;
		          }
		          myDm.getMimeTypeForDownloadedFile(refId);
	              // Stays empty when the scheme is neither file nor content or the query finds no
	              // row, giving the title " downloaded".
	              String nameOfFile = "";
		          String scheme = myUri.getScheme();
		          if (scheme.equals(ContentResolver.SCHEME_FILE)) 
		          {
		        	nameOfFile = myUri.getLastPathSegment();
		          } 
		          else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) 
		          {
		        	  String projection[] = {MediaStore.Images.ImageColumns.TITLE};
		              // Only the first row's title column is read, and the cursor is closed
		              // whether or not it had rows.
		              Cursor cursor = context.getContentResolver().query(myUri, projection, null, null, null);
		              if (cursor != null && cursor.getCount() != 0) 
		              {
		                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
		                cursor.moveToFirst();
		                nameOfFile = cursor.getString(columnIndex);
		              }
		              if (cursor != null) 
		              {
		                  cursor.close();
		              }
		          }
		          
			        Notification.Builder mBuilder =
				        	new Notification.Builder(context)
				        	.setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()))
				        	.setContentTitle(nameOfFile+" downloaded")
				        	.setContentText("Your file has been downloaded. Click to open");
	
				Intent openFile = new Intent(Intent.ACTION_GET_CONTENT);
				openFile.setDataAndType(myUri, "*/*");
					
				// Adds the chooser Intent to the top of the stack
				// Gets a PendingIntent containing the entire back stack
						
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
						
				Intent chooser = Intent.createChooser(openFile, "Open Folder");
				stackBuilder.addNextIntent(chooser);
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
						
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager =                		
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder.setAutoCancel(true);				
				// The fixed id 12345 makes each new completion replace the previous notification
				// instead of adding one; auto-cancel removes it when tapped.
				mNotificationManager.notify(12345, mBuilder.build());
	           }
	       }
	    }
	}
