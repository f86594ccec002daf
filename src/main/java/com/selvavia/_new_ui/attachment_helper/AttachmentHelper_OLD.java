package main.java.com.selvavia._new_ui.attachment_helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_ContactView;
import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;
import main.java.com.selvavia._new_ui.activities.common.Activity_Recording;
import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;

/**
 * Keeps the attachment list, the memo's inline attachment tags and the attachments list view in
 * step, and turns the activity results for adding, viewing, updating and deleting attachments into
 * list and memo changes. Items are read back as ContentValues, so T must be ContentValues at run
 * time.
 */
public class AttachmentHelper_OLD<T> {
	
	public View 		rootView;
	private EditText 	edTabAttachments, edEditMemo;
	public boolean		EditMode;

	/* Attachments */
	public ArrayList<T> alAttachments = null;
	public Context 		mContext = null;
	public Uri          cameraImgUri = null;			/* Stores the current Uri generated for camera photo */
	
	private ListView 		listAttachments;
	private TextView 		textAttachCount;	
	private TextView		textNoAttachs;
	public 	CustomAdapter 	caAttachments;
	
	
	public AttachmentHelper_OLD(Context context, View rootView, EditText edEditMemo, EditText edTabAttachments){
		this.mContext = context;
		this.rootView = rootView;
		this.edEditMemo = edEditMemo;
		this.edTabAttachments = edTabAttachments;
		this.alAttachments = new ArrayList<>();
	}
	
	/**
	 * Based on the attachments content in alAttachments, it sets number of attachments on reference EditText and also sets up the list with attachments view.
	 */
	public void refreshAttachments(){
		try{
			/* If the attachment list is null, create as instance */ 
			if(alAttachments==null){ alAttachments = new ArrayList<>(); }
			
			// A trailing null in the list is a placeholder and is not counted. For example, [a, b,
			// null] shows 2.
			int sizeAttachs = 0;
			/* Check if there is a trailing null-value; If so; it doesn't count ... */
			if(alAttachments.size()>0 && alAttachments.get(alAttachments.size()-1)==null){
				sizeAttachs = alAttachments.size()-1;
			}else{
				sizeAttachs = alAttachments.size();	
			}
			
			if(edTabAttachments!=null){
				edTabAttachments.setText(String.valueOf(sizeAttachs));
			}
			
			/*If RootView is null; cannot locate the objects and then; exit */
			if(rootView==null){return;}
					
			// The adapter and click listener are built only on the first call that finds the list
			// view. Later calls only update the mode, visibility and counts.
			if(caAttachments==null){
				listAttachments = rootView.findViewById(R.id.lvAttachments);
				textAttachCount = rootView.findViewById(R.id.tvAttachCount);
				textNoAttachs = rootView.findViewById(R.id.tvNoAttachs);
				
				if(listAttachments!=null){
					/* Create a new listpattern for the listview */
					int lvTemplate = R.layout.__lv_attachments, lvIdField = R.id.tvID;
					caAttachments = new CustomAdapter<>(mContext, lvTemplate, lvIdField, alAttachments, new CustomAdapter.AdapterCallbacks(){
						@Override public void onItemView(int position, View itemView) {
							ContentValues data = (ContentValues) alAttachments.get(position);
							
							ImageView imgTypeIcon =  itemView.findViewById(R.id.imgTypeIcon); 
							TextView tvID = itemView.findViewById(R.id.tvID);
							TextView tvItemName = itemView.findViewById(R.id.tvItemName);
							TextView tvItemDesc = itemView.findViewById(R.id.tvItemDesc);
							
							
							String text ="", label = "";
							
							/* Retrieve the id and data of the item */
							String id = data.getAsString("ATTACH_ID");
							String attachData = data.getAsString("ATTACH_DATA");
							
							Bitmap bitmap = Activity_Browse.getThumbnailBitmap(mContext, data);
							imgTypeIcon.setImageBitmap(bitmap);
							
							tvID.setText(id);
							/* Decode the ID and data of the elements now */ 
							if(id.startsWith("drawing:")){ text = id; label = "Drawing"; }
							else if(id.startsWith("image:")){ text = id; label = "Image"; }
							else if(id.startsWith("recording:")){ text = id ; label = "Recording";}
							else if(id.startsWith("contact:")){ text = attachData.split(":")[1].replace(",", ", ") ; label="Contact"; }
							else if(id.startsWith("group:")){ text = attachData.split(":")[1]; label="Contact Group"; }
							else { text = attachData; }
							
							tvItemName.setText(text);
							tvItemDesc.setText(label);
							
						}
					});
					/* Set-up the divider and pattern */
					listAttachments.setDividerHeight(10);
					
					/* Set up the On-click listener for each list item */ 
					listAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
							// An unknown prefix keeps code 0 and Activity_DrawView.
							// validateAttachResult rejects code 0.
							int actionRequestCode = 0;
							/* Get the corresponding item clicked */
							ContentValues data = (ContentValues) alAttachments.get(position);
							String id = data.getAsString("ATTACH_ID");
							Class<?> cls = Activity_DrawView.class;
							
							/* Based on the id, check request code and activity class */
							if(id.startsWith("drawing:")){ 
								actionRequestCode = 145; 
								cls = Activity_DrawView.class;
							}
							else if(id.startsWith("image:")){ 
								actionRequestCode = 135; 
								cls = Activity_ShowImage.class;
							}
							else if(id.startsWith("recording:")){ 
								actionRequestCode = 115; 
								cls = Activity_Recording.class;
							}
							else if(id.startsWith("contact:")){ 
								actionRequestCode = 155; 
								cls = Activity_ContactView.class;
							}
							else if(id.startsWith("group:")){ 
								actionRequestCode = 165; 
								cls = Activity_GroupsMembers.class;
							} 
							
							/* Activity for viewing the item */
							Intent intent = new Intent(mContext.getApplicationContext(), cls);
							intent.putExtra("attach_id", id);
							intent.putExtra("attach_data", ((ContentValues) alAttachments.get(position)).getAsString("ATTACH_DATA"));
							// The viewer gets read-only mode whenever this helper is not in edit
							// mode.
							intent.putExtra("attach_readonly", !EditMode);
							
							/* Start the activity; implement onActivityResult to receive the result after complete */
							((Activity) mContext).startActivityForResult(intent, actionRequestCode);
						}
					});
					
					listAttachments.setAdapter(caAttachments);
				}
			}

			if(listAttachments!=null){
				/* Modify the display structure based on mode */
				if(EditMode){					
					rootView.findViewById(R.id.llAttachmentButtons).setVisibility(View.VISIBLE);
					textNoAttachs.setText(R.string.msg_no_attachments_more);
				}else{
					rootView.findViewById(R.id.llAttachmentButtons).setVisibility(View.GONE);
					textNoAttachs.setText(R.string.msg_no_attachments);
				}

				/* Notify the adapter of the changes that it is notified */
				caAttachments.notifyDataSetChanged();
				
				/* It it should be visible, check if there is at-least one item, */
				listAttachments.setVisibility((sizeAttachs>0)?View.VISIBLE:View.GONE);
				textNoAttachs.setVisibility((sizeAttachs>0)?View.GONE:View.VISIBLE);
				textAttachCount.setText(String.valueOf(sizeAttachs)); 
			}			
			
		}catch(Exception e){
			Log.e("refreshAttachments", e.toString(), e);
		}
	}
	
	public boolean onClick(View view) {
		// Returns false only for ids not listed here, so the caller can handle them. An exception
		// is ignored and still counts as handled.
		boolean isHandled = true;
	    try {
	        switch (view.getId()) {
				// These four buttons run only after their runtime permissions are granted.
				case R.id.imgImageCamera:
				case R.id.imgContact:
				case R.id.imgImageGallery:
				case R.id.imgRecord:
					this.checkPermissionAndClick(view);
					break;

				/* Drawing Pad */
				case R.id.imgImageDraw:
					Intent intent = new Intent(mContext, Activity_DrawView.class);
					((Activity) mContext).startActivityForResult(intent, 140);
					break;

				/* Contact group */
				case R.id.imgContactGroup:
					Intent contactGroupIntent = new Intent(mContext, Activity_ContactGroups.class);
                    contactGroupIntent.putExtra("VIEW_MODE", 0);
					((Activity) mContext).startActivityForResult(contactGroupIntent, 160);
					break;

				default:
					isHandled = false;
					break;
        	}
	    } catch (Exception ignored) {}
		return isHandled;
	}

	private void checkPermissionAndClick(View view) {
		String[] permissions = null;
		switch (view.getId()){
			case R.id.btnCall:
			case R.id.btnSMS:
				permissions = PermissionManager.PERMISSION_TELEPHONE;
				break;
			case R.id.imgbtnContact:
			case R.id.imgContact:
				permissions = PermissionManager.PERMISSION_CONTACTS;
				break;
			case R.id.imgImageCamera:
				permissions = PermissionManager.PERMISSION_CAMERA;
				break;
			case R.id.imgImageGallery:
				permissions = PermissionManager.PERMISSION_STORAGE;
				break;
			case R.id.imgRecord:
				permissions = PermissionManager.PERMISSION_RECORD;
				break;
		}

		if (permissions != null) {
			// The anonymous class needs an effectively final copy, because permissions is
			// reassigned above.
			final String[] permissionsCopy = permissions;
			PermissionManager.getInstance((Activity) mContext).set(new PermissionManager.AfterPermissions() {
				@Override
				public void afterResult(int result) {
					// The action runs only if every requested permission is now held. A denial
					// does nothing.
					if (PermissionManager.hasSelfPermission((Activity) mContext, permissionsCopy))
						validatePermissionAndClick(view);
				}
			}).request(permissions);
		}
	}

	private void validatePermissionAndClick(View view){
		switch (view.getId()) {
			/* Gallery */
			case R.id.imgImageGallery:
				Intent filePickerIntent = new Intent(Intent.ACTION_PICK);
				filePickerIntent.setType("image/*");
				((Activity)mContext).startActivityForResult(filePickerIntent, 120);
				break;
			/* Camera */
			case R.id.imgImageCamera:
				File file = Activity_Browse.callCameraIntent(mContext, 130);
				// The result for code 130 reads this Uri, not the returned Intent. It must be set
				// before that result arrives.
				cameraImgUri = Uri.fromFile(file); // Store the image Uri in an instance for it to be accessed later.
				break;
			/* Recording */
			case R.id.imgRecord:
				Intent intent = new Intent(mContext, Activity_Recording.class); 
				((Activity)mContext).startActivityForResult(intent, 110);
				break;
			case R.id.imgbtnContact:
				Intent phonePickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            	/* Activity-for result to pick a contact */
            	((Activity)mContext).startActivityForResult(phonePickIntent, 240);
				break;
			/* Contacts */
			case R.id.imgContact:
				Intent contactPickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				/* Activity-for result to pick a contact */
				((Activity)mContext).startActivityForResult(contactPickIntent, 150);
				break;
		}
	}

	/**
	 * Validates the result OK for each request; and process the result and show on screen the attachment with ID.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true if the result was handled
	 */
	public boolean validateAttachResult(int requestCode, int resultCode, Intent data){
		// Add codes (110 to 160) need RESULT_OK. View codes (115 to 165) need -101 or -102, as
		// returned by the viewer activities. Any other code returns false so the caller can handle
		// it.
		boolean valid = true;
		
		/* Filter if the Result is OK or Cancel for the corresponding request */
		switch(requestCode){
			case 110: 	if(resultCode==Activity.RESULT_OK) break; valid = false; break;	/* recording */
			case 120: 	if(resultCode==Activity.RESULT_OK) break; valid = false; break;	/* image selection */
			case 130: 	if(resultCode==Activity.RESULT_OK) break; valid = false; break;	/* camera */
			case 140: 	if(resultCode==Activity.RESULT_OK) break; valid = false; break;	/* drawing */
			case 150: 	if(resultCode==Activity.RESULT_OK) break; valid = false; break;	/* contact */
			case 160:	if(resultCode==Activity.RESULT_OK) break; valid = false; break;	/* contact group */
			
			/* view/edit/delete of an attachment */
			case 115: 	if(resultCode==-101 || resultCode==-102) break; valid = false; break;
			case 135: 	if(resultCode==-101 || resultCode==-102) break; valid = false; break;
			case 145: 	if(resultCode==-101 || resultCode==-102) break; valid = false; break;
			case 155: 	if(resultCode==-101 || resultCode==-102) break; valid = false; break;
			case 165: 	if(resultCode==-101 || resultCode==-102) break; valid = false; break;
			default: valid = false; break;
		}
		
		/* If not valid exit the method itself */
		if(!valid) return valid;
		
		String action = "attach", newData = "", newType = "", modId = "";
		// Only a drawing sets its size from the result. A missing extra gives 0. Every other type
		// keeps 128 x 128.
		int 	newWidth = 128, newHeight = 128;
		
		try{	
			
			/* Based on the request Code ACTION, it is flagged as ATTACH, UPDATE, DELETE */
			switch(requestCode){
				/* Start of the items for attachment ACTIONS */
				case 130: 	  	newData = this.cameraImgUri.getPath(); newType = "image";break; 								/* CAMERA */
				case 140:   	newData = data.getStringExtra("attach_data"); newWidth = data.getIntExtra("attach_width", 0); newHeight = data.getIntExtra("attach_height", 0); newType = "drawing"; break;		/* DRAWING */
				case 110: 	 	newData = data.getStringExtra("attach_data"); newType = "recording"; break; 	/* RECORD */
				case 120:		newData = Activity_Browse.uriToPathI(mContext ,data.getData().toString());  newType = "image"; break; 		/* IMAGE */
				case 150:
					newData = Activity_DrawView.getContactAsAttachString(mContext, data.getData());
					newType = "contact";
					break;
				case 160:
					newData = ContactGroups.getAttachedID(data);
					newType = "group";
					break;
				/* Start of the items for VIEW/EDIT/DELETE action */		
				case 135:
				case 155: 
				case 165: 
					modId = data.getStringExtra("attach_id"); 
					action = "delete"; 
					newData = "";
					break;
				case 115:
				case 145:
					modId = data.getStringExtra("attach_id"); 
					// -101 deletes the item. -102 updates its data.
					if(resultCode==-101){ 
						action = "delete"; 
						newData = "";
					}else{
						action = "update";
						newData = data.getStringExtra("attach_data"); 
						/* Only a drawing returns its size */
						if(requestCode==145){
							newWidth = data.getIntExtra("attach_width", 0); newHeight = data.getIntExtra("attach_height", 0);
						}
					}
					break;
				default: action = ""; valid = false; break;
			}
			
			/* Call the respective function to add the attachment to the controls */
			if(valid){
				if(action.equals("attach")){

					// Each change is made to both the list and the memo tags before the spans are
					// rebuilt below.
					attachContent(newType, newData, newWidth, newHeight, alAttachments, edEditMemo);
					
				}else if(action.equals("update")){
					
					updateContent(modId, newData, newWidth, newHeight, alAttachments, edEditMemo);
					
				}else if(action.equals("delete")){
					
					deleteContent(modId, newData, newWidth, newHeight, alAttachments, edEditMemo);
					
				}
				
				/* Refresh all the SPAN items on the memo; and also the attachments list. */
				if(edEditMemo!=null) { Activity_DrawView.setSpans(mContext, edEditMemo, (ArrayList) alAttachments, false); }
				if(caAttachments!=null){ caAttachments.notifyDataSetChanged(); }
			}
		
		}catch(Exception e){
			Log.e("validateAttachResult", e.toString(), e);
			valid = false;
		}
		
		
		return valid;
	}
	
	/***
	 * Attach content to the Object's attachments.
	 * @param type	Type of the attachment.
	 * @param data	Data of the attachment type to be saved.
	 * @param width	Width of the attachment to be saved.
	 * @param height Height of the attachment to be saved.
	 * @param objectAttachments ArrayList of all attachments as ContentValues
	 * @param memoText	Memo that receives the attachment tag, may be null
	 */
	public void attachContent(String type, String data, int width, int height, ArrayList<T> objectAttachments, EditText memoText){
		
		/* Generate a new id: the type prefixed to the current time millis */
		String attachId = type + ":" + String.valueOf(System.currentTimeMillis());
		// TYPE and PID are left empty here and not set anywhere in this class.
		ContentValues addChild = new ContentValues();
		
		addChild.put("TYPE", "");				addChild.put("PID", "");
		addChild.put("ATTACH_ID", attachId);		addChild.put("ATTACH_DATA", data);	
		addChild.put("SIZE_X",width);			addChild.put("SIZE_Y",height);
		
		/* Add the new item as a ContentValues into the ArrayList*/
		if(objectAttachments.size()>0 && objectAttachments.get(objectAttachments.size()-1)==null){
			objectAttachments.add(objectAttachments.size()-1, (T) addChild);
		} else {
			objectAttachments.add((T) addChild); 
		}		

		/* Add the corresponding Attachment Tag ID to the Memo; at the current cursor position or end of memo */
		if(memoText!=null){	/* If memo reference instance is provided */
			// A selection start of -1, meaning no cursor, is clamped to 0, so the tag goes at the
			// start of the memo.
			int insPos = Math.max(memoText.getSelectionStart(), 0);
			memoText.getText().insert(insPos, "[" + attachId + "]");
			
			/* Move the cursor past the attachment ID */
			int newPos = insPos + attachId.length() + 2;
			newPos = (newPos > memoText.getText().length()) ? memoText.getText().length() : newPos;
			memoText.setSelection(newPos);
			
			/* If the tag ends near the end of the memo, add 2 empty lines */
			if(newPos >= memoText.getText().length()-3){				
				memoText.append("\n\n");
			}
		}
	
	}
	
	
	/***
	 * Update the attachment Item of the Object's attachments.
	 * @param attachId	ID of the attachment.
	 * @param data	Data of the attachment type to be saved.
	 * @param width	Width of the attachment to be saved.
	 * @param height Height of the attachment to be saved.
	 * @param objectAttachments ArrayList of all attachments as ContentValues
	 * @param memoText	Memo holding the attachment tag (unused)
	 */
	public void updateContent(String attachId, String data, int width, int height, ArrayList<T> objectAttachments, EditText memoText){
		// A negative index means the id was not found. The list is then left unchanged. The memo
		// tag holds only the id, so it needs no edit.
		int attachIndex = Attachments.attachIndex((ArrayList)objectAttachments, attachId);
		if(attachIndex>=0){
			((ContentValues)objectAttachments.get(attachIndex)).put("ATTACH_DATA", data);
			((ContentValues)objectAttachments.get(attachIndex)).put("SIZE_X", width);
			((ContentValues)objectAttachments.get(attachIndex)).put("SIZE_Y", height);
		}
	}

	
	/***
	 * Delete the attachment Item from the Object's attachments.
	 * @param attachId	ID of the attachment.
	 * @param data	Data of the attachment (unused).
	 * @param width	Width of the attachment (unused).
	 * @param height Height of the attachment (unused).
	 * @param objectAttachments ArrayList of all attachments as ContentValues
	 * @param memoText	Memo holding the attachment tag, may be null
	 */
	public void deleteContent(String attachId, String data, int width, int height, ArrayList<T> objectAttachments, EditText memoText){
		// If the id is not in the list, the memo is left as it is, even when its tag appears
		// there.
		int attachIndex = Attachments.attachIndex((ArrayList)objectAttachments, attachId);
		if(attachIndex>=0){
			if(memoText!=null){	/* Remove the content */
				/* Delete the Memo Field content for the attachment */
				String memoString = memoText.getText().toString();
				// Only the first occurrence of the tag is removed.
				int tagStart = memoString.indexOf("["+attachId+"]");
				if(tagStart >= 0){
					int tagEnd = tagStart + ("["+attachId+"]").length();
					memoText.getText().replace(tagStart, tagEnd, "");
				}
				/* Decide where to place the cursor */
				int newPos = Math.max(memoText.getSelectionStart(), 0);
				memoText.setSelection((newPos>memoText.getText().length())? memoText.getText().length(): newPos );
			}
			// The item is removed only after the memo edit, so attachIndex stays valid for this
			// call.
			objectAttachments.remove(attachIndex);
		}
	}

}
