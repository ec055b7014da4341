/*
 * Shows one conversation with a friend, picked by the username argument, as a list of Parse
 * message objects, and sends text, photo or location messages. onActivityCreated wires the input,
 * the secret toggle, the overscroll and long-press handlers and the attachment popup, then loads
 * the messages the current user sent to the friend. onRefresh runs on every resume and, while
 * registered, through ShadyRelations; it appends the friend's messages to the current user. The
 * attachment picked through the popup and onActivityResult is held in fileType and mediaUri until
 * sendMessage uploads it and resets both to plain text. The shared messages list backs the
 * adapter.
 */
package fifty.shades.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import fifty.shades.R;
import fifty.shades.activities.MainActivity;
import fifty.shades.activities.ShadyActivity;
import fifty.shades.adapters.MessageListAdapter;
import fifty.shades.application.ShadyApplication;
import fifty.shades.list.OnOverscrolledListener;
import fifty.shades.list.OverscrollDirection;
import fifty.shades.list.OverscrollUtils;
import fifty.shades.utils.FileHelper;
import fifty.shades.utils.RefreshCallback;
import fifty.shades.utils.ShadyRelations;
import fifty.shades.utils.ShadyUser;
import fifty.shades.utils.Tutorial;
import fifty.shades.views.MessageEditText;
import fifty.shades.views.MessageListView;
import fifty.shades.views.ShadyTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static fifty.shades.application.ShadyConstants.CLASS_MESSAGES;
import static fifty.shades.application.ShadyConstants.KEY_CREATED_AT;
import static fifty.shades.application.ShadyConstants.KEY_FILE;
import static fifty.shades.application.ShadyConstants.KEY_FILE_TYPE;
import static fifty.shades.application.ShadyConstants.KEY_IS_SHADY;
import static fifty.shades.application.ShadyConstants.KEY_LATITUDE;
import static fifty.shades.application.ShadyConstants.KEY_LONGITUDE;
import static fifty.shades.application.ShadyConstants.KEY_MESSAGE_TUTORIAL_SHOWN;
import static fifty.shades.application.ShadyConstants.KEY_RECIPIENT;
import static fifty.shades.application.ShadyConstants.KEY_RECIPIENT_NAME;
import static fifty.shades.application.ShadyConstants.KEY_SENDER;
import static fifty.shades.application.ShadyConstants.KEY_SENDER_NAME;
import static fifty.shades.application.ShadyConstants.KEY_TEXT;
import static fifty.shades.application.ShadyConstants.KEY_USERNAME;
import static fifty.shades.application.ShadyConstants.TYPE_IMAGE;
import static fifty.shades.application.ShadyConstants.TYPE_LOCATION;
import static fifty.shades.application.ShadyConstants.TYPE_TEXT;

public class MessageFragment extends ListFragment implements RefreshCallback, PopupMenu.OnMenuItemClickListener{
	
	/**
	 * Ids of the three popup items, matched in onMenuItemClick.
	 */
	private final int MENU_TAKE_PHOTO = 0;
	private final int MENU_CHOOSE_PHOTO = 1;
	private final int MENU_SEND_LOCATION = 2;
	/**
	 * Request codes matched in onActivityResult. SEND_LOCATION_REQUEST never goes to another
	 * activity, because the location item calls onActivityResult directly.
	 */
	private final int TAKE_PHOTO_REQUEST = 0;
	private final int CHOOSE_PHOTO_REQUEST = 2;
	private final int SEND_LOCATION_REQUEST = 3;
	
	/**
	 * Uri of the pending attachment, or null when there is none. Uri.EMPTY marks a location
	 * attachment, whose coordinates are read at send time instead.
	 */
	protected Uri mediaUri;
	/**
	 * Media types for getOutputMediaFileUri: 4 gives an IMG_ .jpg name and 5 a VID_ .mp4 name.
	 */
	public static final int MEDIA_TYPE_IMAGE = 4;
	public static final int MEDIA_TYPE_VIDEO = 5;
	
	private ShadyUser user;
	/**
	 * Backs the list adapter and is indexed by list position. It holds the sent messages loaded
	 * first, then the friend's messages from each onRefresh, plus any sent here, in the order they
	 * were fetched.
	 */
	private ArrayList<ParseObject> messages = new ArrayList<ParseObject>();
	
	private ProgressBar progressBar;
	private ImageView attachIndicator;
	private ImageView shady;
	/**
	 * Kind of the pending message: TYPE_TEXT, TYPE_IMAGE or TYPE_LOCATION. Any value but text
	 * shows the attach indicator and blocks the swipe-up popup.
	 */
	protected String fileType = TYPE_TEXT;
	private MessageEditText input;
	/**
	 * One viewer instance of each kind is reused for every long press. isAdded tells whether that
	 * viewer is open now.
	 */
	private MediaFragment mediaFragment = new MediaFragment();
	private LocationFragment locationFragment = new LocationFragment();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_message, container, false);
		SharedPreferences preferences = ShadyApplication.getInstance().getSharedPreferences();
		// The tutorial goes over the container only once. The flag is written right after the
		// transaction, so later views skip the tutorial even if the user never finishes it.
		if (!preferences.getBoolean(KEY_MESSAGE_TUTORIAL_SHOWN, false)) {
			TutorialFragment tutorialFragment = new TutorialFragment();
			
			Tutorial[] tutorials = {
					new Tutorial(R.drawable.message_tutorial_1, "Swipe up on your message for attachments"),
					new Tutorial(R.drawable.message_tutorial_2, "Tap on secret messages to reveal them"),
					new Tutorial(R.drawable.message_tutorial_3, "Long press on attachments to see them")
			};
			tutorialFragment.setTutorials(tutorials);
			
			getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left_no_alpha, 0)
				.add(R.id.container, tutorialFragment)
				.commit();
			preferences.edit().putBoolean(KEY_MESSAGE_TUTORIAL_SHOWN, true).apply();
		}
		// user must be set here, because onActivityCreated, onResume and the other handlers all
		// read it. The fragment therefore needs arguments that hold KEY_USERNAME.
		user = ShadyRelations.getInstance().getFriend(getArguments().getString(KEY_USERNAME));
		return rootView;
	}
	
	/**
	 * When the fragment is displayed, you can view input and listview
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Resizes the window for the keyboard so the input stays visible above it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		if (getView() != null) {
			((ShadyTextView) getView().findViewById(R.id.title)).setTextAndResize(user.nickname);
		
			progressBar = (ProgressBar) getView().findViewById(R.id.sending_progress);
			attachIndicator = (ImageView) getView().findViewById(R.id.attach_indicator);
			
			shady = (ImageView) getView().findViewById(R.id.shady);
			
			input = (MessageEditText) getView().findViewById(android.R.id.input);
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        boolean handled = false;
				        if (actionId == EditorInfo.IME_ACTION_SEND) {
				            // A send action posts only when there is an attachment or some text.
				            // The action counts as handled either way, so an empty send does
				            // nothing else.
				            if (!fileType.equals(TYPE_TEXT) || !input.getText().toString().isEmpty()) {
				            	sendMessage();
				            }
				            handled = true;
				        }
				        return handled;
				    }
			});
			
			input.setOnBackspacePressedListener(new MessageEditText.OnBackspacePressedListener() {
			    @Override
			    public void onBackspacePressed() {
			    	// Backspace on an empty field drops the pending attachment and goes back to
			    	// plain text.
			    	if (input.getText().toString().isEmpty()) {
			    		fileType = TYPE_TEXT;
						mediaUri = null;
						refreshAttachIndicator();
			    	}
			    }
			});
			
			input.setOnTouchListener(new View.OnTouchListener() {
				// Per-gesture state: the point of the down event, and whether this gesture already
				// opened the popup.
				private Point start;
				private boolean overscrolled;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Point touch = new Point((int) event.getX(), (int) event.getY());
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						start = touch;
						overscrolled = false;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE && !overscrolled) {
						OverscrollDirection overscrollDirection = OverscrollUtils.getVerticalOverscrollDirection(start, touch);
						if (overscrollDirection == OverscrollDirection.UP && fileType.equals(TYPE_TEXT)) {
							popupMenu.show();
							overscrolled = true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						overscrolled = true;
					}
					// Returns false so the edit text still handles the touch itself, for focus and
					// cursor.
					return false;
				}
			});
			
			shady.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The secret flag is stored per friend, under a key built from the user object
					// and KEY_IS_SHADY, and defaults to true. A tap flips it, and commit writes it
					// before the indicator is redrawn.
					String tag = user + KEY_IS_SHADY;
					boolean shady = ShadyApplication.getInstance().getSharedPreferences().getBoolean(tag, true);
					ShadyApplication.getInstance().getSharedPreferences().edit().putBoolean(tag, !shady).commit();
					refreshShadyIndicator();
				}
			});
			refreshShadyIndicator();
			
			final MessageListAdapter adapter = new MessageListAdapter(messages);
			setListAdapter(adapter);
			
			MessageListView messageListView = ((MessageListView)getListView());
			messageListView.setOverscrollListener(new OnOverscrolledListener() {

				@Override
				public boolean onOverscrolled(OverscrollDirection direction, int whichItem) {
					boolean stopScrolling = false;
					// A left overscroll leaves the conversation only when no viewer is open, and
					// then hides the keyboard. Returning true stops the list from scrolling.
					if (!mediaFragment.isAdded() && !locationFragment.isAdded() && direction == OverscrollDirection.LEFT) {
						getActivity().onBackPressed();
						InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
						stopScrolling = true;
					}
					return stopScrolling;
				}

				@Override
				public void onTouchEvent(MotionEvent event) {
					// Lifting the finger closes an open image viewer, so a long-pressed image
					// shows only while the finger stays down.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mediaFragment.isAdded()) {
							getActivity().getSupportFragmentManager()
								.beginTransaction()
								.remove(mediaFragment)
								.commit();
						}
					}
				}
			});
			
			messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes messages directly, because the adapter was built from
					// this same list.
					ParseObject message = messages.get(position);
					String fileType = message.getString(KEY_FILE_TYPE);
					if (fileType.equals(TYPE_IMAGE)) {
						InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
						
						ParseFile fileObject = message.getParseFile(KEY_FILE);
						Uri fileUri = Uri.parse(fileObject.getUrl());
						mediaFragment.setUri(fileUri);
						getActivity().getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.container, mediaFragment)
							.commit();
					} else if (fileType.equals(TYPE_LOCATION)) {
						final ParseFile fileObject = message.getParseFile(KEY_FILE);
						
						Bundle bundle = new Bundle();
						bundle.putString(KEY_USERNAME, ShadyUser.getDisplayName(message.getString(KEY_SENDER_NAME)));
						bundle.putString(KEY_TEXT, message.getString(KEY_TEXT));
						try {
							// Location files hold "lat,lon" text, written by sendMessage; for
							// example "52.5,13.4" gives 52.5 and 13.4. If parsing fails, the
							// bundle has no coordinates but the viewer still opens.
							String coords = new String(fileObject.getData());
							float latitude = Float.parseFloat(coords.split(",")[0]);
							float longitude = Float.parseFloat(coords.split(",")[1]);
							bundle.putFloat(KEY_LATITUDE, latitude);
							bundle.putFloat(KEY_LONGITUDE, longitude);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						locationFragment.setArguments(bundle);
						getActivity().getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.container, locationFragment)
						.commit();
					}
					
					// A message from the friend leaves the list once it has been viewed this way;
					// the user's own messages stay.
					if (!message.getParseUser(KEY_SENDER).getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
						messages.remove(position);
						((MessageListAdapter)getListAdapter()).notifyDataSetChanged();
					}
					
					return false;
				}
				
			});
			
			// The popup is anchored to the hook view and opened by the upward swipe on the input.
			popupMenu = new PopupMenu(getActivity(), getView().findViewById(R.id.hook));
			popupMenu.getMenu().add(Menu.NONE, MENU_TAKE_PHOTO, Menu.NONE, "Take photo");
			popupMenu.getMenu().add(Menu.NONE, MENU_CHOOSE_PHOTO, Menu.NONE, "Attach photo");
			popupMenu.getMenu().add(Menu.NONE, MENU_SEND_LOCATION, Menu.NONE, "Share location");
			
			popupMenu.setOnMenuItemClickListener(this);
			
			// Loads only the messages the current user sent to this friend, oldest first. Messages
			// from the friend come in through onRefresh.
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(CLASS_MESSAGES);
			query.whereEqualTo(KEY_RECIPIENT, user.parseUser);
			query.whereEqualTo(KEY_SENDER, ParseUser.getCurrentUser());
			query.addAscendingOrder(KEY_CREATED_AT);
			query.findInBackground(new FindCallback<ParseObject>() {
			    public void done(List<ParseObject> messageList, ParseException e) {
			        if (e == null) {
			            for (ParseObject message : messageList) {
							messages.add(message);
			            }
			            ((MessageListAdapter)getListAdapter()).notifyDataSetChanged();
			        }
			    }
			});
		}
	}
	
	private PopupMenu popupMenu;
	
	/**
	 * Shows the spinner only when an attachment is pending, then builds and uploads the message on
	 * a worker thread. The text and attachment are copied first, and the field is reset on the UI
	 * thread, so the user can type again at once.
	 */
	private void sendMessage() {
		setProgress(mediaUri != null);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String message = input.getText().toString();
				final ParseObject messageObj = new ParseObject(CLASS_MESSAGES);
				messageObj.put(KEY_TEXT, message);
				final Uri _mediaUri = mediaUri;
				final String _fileType = fileType;
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						input.setText("");
						mediaUri = null;
						fileType = TYPE_TEXT;
						refreshAttachIndicator();
						if (_mediaUri != null) {
							((MessageListAdapter)getListAdapter()).notifyDataSetChanged();
						}
					}
				});
				
				messageObj.put(KEY_SENDER, ParseUser.getCurrentUser());
				messageObj.put(KEY_RECIPIENT, user.parseUser);
				messageObj.put(KEY_SENDER_NAME, ParseUser.getCurrentUser().getUsername());
				messageObj.put(KEY_RECIPIENT_NAME, user.username);
				messageObj.put(KEY_FILE_TYPE, _fileType);
				
				// A location message uploads "lat,lon" text taken from the application's current
				// position. Any other attachment uploads the bytes behind the Uri, with images
				// first passed through optimizeImage.
				if (_fileType.equals(TYPE_LOCATION)) {
					String latitude = String.valueOf(ShadyApplication.getInstance().currentLat);
					String longitude = String.valueOf(ShadyApplication.getInstance().currentLon);
					String coords = latitude + "," + longitude;
					ParseFile fileObject = new ParseFile("gps.txt", coords.getBytes());
					messageObj.put(KEY_FILE, fileObject);
				} else if (_mediaUri != null) {
					byte[] fileBytes = FileHelper.getByteArrayFromFile(getActivity(), _mediaUri);
					
					if (_fileType.equals(TYPE_IMAGE)) {
						fileBytes = FileHelper.optimizeImage(fileBytes);
					}
					
					String fileName = FileHelper.getFileName(getActivity(), _mediaUri, _fileType);
					ParseFile fileObject = new ParseFile(fileName, fileBytes);
					messageObj.put(KEY_FILE, fileObject);
				}
				
				// Reads the same per-friend key and default of true as the secret toggle, so the
				// message carries the setting as it stood at send time.
				messageObj.put(KEY_IS_SHADY, ShadyApplication.getInstance().getSharedPreferences().getBoolean(user + KEY_IS_SHADY, true));
				
				// Access to the object comes from the application's privacy ACL for the recipient.
				messageObj.setACL(ShadyApplication.getInstance().getPrivacyACL(user.parseUser));
				
				// The message is appended before the save starts, on the UI thread, where the
				// adapter reads the list, so a failed save's callback finds it there.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						messages.add(messageObj);
						((MessageListAdapter)getListAdapter()).notifyDataSetChanged();
					}
				});
				messageObj.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(final ParseException e) {
						// Runs whether or not the save failed, then hides the spinner. A message that
						// failed to save leaves the list, and the user is told.
						ShadyRelations.getInstance().updateOtherRelation(user);
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								setProgress(false);
								if (e != null) {
									messages.remove(messageObj);
									Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
								}
								((MessageListAdapter)getListAdapter()).notifyDataSetChanged();
							}
						});
					}
				});
				// Runs just after the save has started, without waiting for it to finish.
				ShadyRelations.getInstance().updateOwnRelation(user);
			}
		}).start();
		
	}
	@Override
	public void onResume() {
		super.onResume();

		// Each resume fetches the friend's messages again.
		onRefresh();
		
		// foregroundTag records the open conversation. The notification whose id is the hash of
		// the friend's nickname is cancelled.
		ShadyActivity.foregroundTag = user.username;
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(user.nickname.hashCode());
		
		// The callback is registered only while the fragment is resumed; onPause removes it.
		ShadyRelations.getInstance().addRefreshCallback(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		ShadyActivity.foregroundTag = "";
		ShadyRelations.getInstance().removeRefreshCallback(this);
		ShadyRelations.getInstance().refresh();
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// On destroy the conversation is marked read and foregroundTag goes back to "main".
		ShadyRelations.getInstance().markRead(user.username);
		ShadyActivity.foregroundTag = "main";
	}

	@Override
	public void onRefresh() {
		try {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(CLASS_MESSAGES);
			query.whereEqualTo(KEY_RECIPIENT, ParseUser.getCurrentUser());
			query.whereEqualTo(KEY_SENDER, user.parseUser);
			query.addAscendingOrder(KEY_CREATED_AT);
			query.findInBackground(new FindCallback<ParseObject>() {
			    public void done(List<ParseObject> messageList, ParseException e) {
			        if (e == null) {
			            for (ParseObject message : messageList) {
							messages.add(message);
			                // Each fetched message from the friend is deleted on the server as
			                // soon as it loads. The local object stays in the list and is still
			                // shown.
			                if (message.getString(KEY_SENDER_NAME).equals(user.username)) {
			                	message.deleteInBackground();
			                }
			            }
			        }
		            ((MessageListAdapter)getListAdapter()).notifyDataSetChanged();
			    }
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Each branch sets up the pending attachment for the matching popup item, or starts
		// another activity to get it.
		switch(item.getItemId()) {
			case MENU_TAKE_PHOTO: {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        // The camera writes to a new named file. If no Uri can be made, no camera starts
		        // and a storage error is shown.
		        mediaUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		         
		        if(mediaUri == null){
		        	// display an error
		        	Toast.makeText(getActivity(), getString(R.string.memory_error), Toast.LENGTH_LONG).show();
		        } else{
		        	intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
		        	startActivityForResult(intent, TAKE_PHOTO_REQUEST);
		        	((MainActivity)getActivity()).skipPIN = true;
		        } 
				break;
			}
			case MENU_CHOOSE_PHOTO: {
				Intent choosePicture = new Intent(Intent.ACTION_GET_CONTENT);
		        choosePicture.setType("image/*");
		        startActivityForResult(choosePicture, CHOOSE_PHOTO_REQUEST);
		        ((MainActivity)getActivity()).skipPIN = true;
				break;
			}
			case MENU_SEND_LOCATION: {
				// A location needs no other screen, so the result path is called directly with
				// RESULT_OK.
				onActivityResult(SEND_LOCATION_REQUEST, Activity.RESULT_OK, new Intent());
				break;
			}
			default:{
				break;
			}
		}
		// The popup is dismissed 200 ms after any item is picked.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				popupMenu.dismiss();
			}
		}, 200);
		return false;
	}
	
	/**
	 * Builds a Uri under the public Pictures directory, in a folder named after the app, named by
	 * a timestamp to the second such as IMG_yyyyMMdd_HHmmss.jpg. Only the name is made, not the
	 * file. Returns null when storage is not mounted, the folder cannot be created, or the type is
	 * unknown.
	 */
	private Uri getOutputMediaFileUri(int mediaType){
	    if (isExternalStorageAvailable()){
	    	// get the URI
	    	
	    	// 1. Get the external storage directory
	    	String appName = getString(R.string.app_name);
	    	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
	    	
	    	// 2. Create our subdirectory
	    	if(! mediaStorageDir.exists()){
	        	if (! mediaStorageDir.mkdirs()){
	        		return null;
	        	}
	        }
	    	
	    	// 3. Create a file name
	    	// 4. Create the file
	    	File mediaFile;
	        Date now = new Date();
	        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now);
	        
	        String path = mediaStorageDir.getPath() + File.separator;
	        if (mediaType == MEDIA_TYPE_IMAGE){
	        	mediaFile = new File(path + "IMG_"+ timestamp + ".jpg");
			} else if(mediaType == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(path + "VID_"+ timestamp + ".mp4");
	    	} else {
	    		return null;
	    	}
	        
	    	// 5. Return the file's URI
	    	return Uri.fromFile(mediaFile);
	    }
	    else{
	    	return null;
	    }
	}
	
	private boolean isExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();

	    // Only MEDIA_MOUNTED counts as available; a read-only mount does not.
	    if (state.equals(Environment.MEDIA_MOUNTED)){
	        return true;
	    }
	    else{
	        return false;
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == CHOOSE_PHOTO_REQUEST) {
	            if (data == null){
	                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
	            } else {
	                mediaUri = data.getData();
	            }
	             
	        } else if(requestCode == TAKE_PHOTO_REQUEST) {
				// Asks the media scanner to index the photo the camera just wrote to mediaUri.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(mediaUri);
				getActivity().sendBroadcast(mediaScanIntent);
			} else if (requestCode == SEND_LOCATION_REQUEST) {
				fileType = TYPE_LOCATION;
				mediaUri = Uri.EMPTY;
			}
	        // Both photo paths mark the pending message as an image.
	        if (requestCode == CHOOSE_PHOTO_REQUEST || requestCode == TAKE_PHOTO_REQUEST) {
				fileType = TYPE_IMAGE;
			}
			refreshAttachIndicator();
	    } else if (requestCode == TAKE_PHOTO_REQUEST) {
	        // A cancelled camera wrote no file, so nothing is attached.
	        mediaUri = null;
	    }
	   
	}
	
	private void setProgress(boolean active) {
		// GONE, not INVISIBLE, so the hidden bar takes no space.
		int visibility = active ? View.VISIBLE : View.GONE;
		progressBar.setVisibility(visibility);
	}
	
	private void refreshAttachIndicator() {
		// Posted to the UI thread, so it can be called from the worker thread in sendMessage as
		// well as from the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fileType.equals(TYPE_TEXT)) {
					attachIndicator.setVisibility(View.GONE);
				} else {
					attachIndicator.setVisibility(View.VISIBLE);
					// A location shows the gps icon; any other attachment shows the square.
					int imageResource = fileType.equals(TYPE_LOCATION) ? R.drawable.gps : R.drawable.square;
					attachIndicator.setImageResource(imageResource);
				}
			}
		});
	}
	
	private void refreshShadyIndicator() {
		String tag = user + KEY_IS_SHADY;
		boolean shady = ShadyApplication.getInstance().getSharedPreferences().getBoolean(tag, true);
		// Secret on shows color4 at full opacity and the secret hint; secret off shows color6 at
		// half opacity and the normal hint.
		this.shady.setBackgroundColor(getResources().getColor(shady ? R.color.color4 : R.color.color6));
		this.shady.animate().alpha(shady ? 1.0f : 0.5f);
		input.setHint(shady ? R.string.write_a_secret_message : R.string.write_a_message);
	}

}
