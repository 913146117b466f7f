/*
 * Collects profile fields for a new account or, with the "edit" extra, for an existing user, and
 * submits them. onCreate pre-fills the form from intent extras and stored GDPR answers, and hides
 * the password when a Facebook token exists or when editing. saveUserInfo shows a progress
 * overlay, validates the form on a delayed main-thread callback, then either saves the profile
 * directly when UserHelper reports registration complete, or calls the auth_register cloud
 * function and adopts the returned session. takePhoto and onActivityResult let the user replace
 * the profile picture from the camera or gallery, and that image is saved after a successful
 * submit.
 */
package tv.zalbevik.hooked.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.analytics.AmplitudeAnalytics;
import tv.zalbevik.hooked.helpers.ConfigHelper;
import tv.zalbevik.hooked.helpers.FacebookHelper;
import tv.zalbevik.hooked.helpers.MiscHelper;
import tv.zalbevik.hooked.helpers.UiHelper;
import tv.zalbevik.hooked.helpers.UserHelper;

public class RegisterManuallyActivity extends Activity {
	private AmplitudeAnalytics amplitudeAnalytics = KoinJavaComponent.get(AmplitudeAnalytics.class);
	
	private ImageView profilePictureButton;
	private EditText inputFirstName;
	private EditText inputLasttName;
	private EditText inputUsername;
	private EditText inputEmail;
	private EditText inputPassword;
	private RadioGroup radioGroupEu;
	private RadioGroup radioGroup16Year;

	// progress overlay
	private View progressOverlay;
	private Handler formCheckHandler = new Handler();
	/**
	 * Set from the "facebook_id" extra; when present it drives the Facebook picture load and is
	 * passed to saveUserProfile.
	 */
	private String facebookId;
	/**
	 * True when the "edit" extra is set: the GDPR questions are hidden, skipped in validation and
	 * never saved, and no password is asked for.
	 */
	private Boolean isEdit = false;

	/**
	 * Has the same value, 1, as RESULT_LOAD_IMAGE, so onActivityResult tells camera and gallery
	 * results apart by TAKE_OR_PICK, not by request code.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_manually);

        LinearLayout layoutEuQuestion = (LinearLayout)findViewById(R.id.layoutEuQuestion);
        LinearLayout layout16Year = (LinearLayout)findViewById(R.id.layout16Year);
        layoutEuQuestion.setVisibility(View.VISIBLE);
        layout16Year.setVisibility(View.VISIBLE);

    	TextView registerTitle = (TextView)findViewById(R.id.registerTitle);
        registerTitle.setText(R.string.register_title);

		progressOverlay = findViewById(R.id.progress_overlay);

		inputFirstName = (EditText)findViewById(R.id.inputFirstName);
		inputLasttName = (EditText)findViewById(R.id.inputLasttName);
		inputUsername = (EditText)findViewById(R.id.inputUsername);
		inputEmail = (EditText)findViewById(R.id.inputEmail);
		profilePictureButton = (ImageView) findViewById(R.id.profilePictureButton);
		inputPassword = (EditText)findViewById(R.id.inputPassword);
		radioGroupEu = (RadioGroup) findViewById(R.id.radioGroupEu);
		radioGroup16Year = (RadioGroup) findViewById(R.id.radioGroup16Year);

		TextView clickableTextLink = (TextView) findViewById(R.id.legals);
		clickableTextLink.setMovementMethod(LinkMovementMethod.getInstance());

		facebookId = getIntent().getStringExtra("facebook_id");
		isEdit = getIntent().getBooleanExtra("edit", false);

		if (isEdit) {
			registerTitle.setText(R.string.edit_profile_title);
			layoutEuQuestion.setVisibility(View.INVISIBLE);
			layout16Year.setVisibility(View.INVISIBLE);
		} else {
			// Pre-selects stored GDPR answers; any value other than 0 or 1 leaves the group
			// unchecked, which saveUserInfo then reports as a missing answer.
			if (ConfigHelper.eu_citizen == 0) {
				radioGroupEu.check(R.id.euCitizenNo);
			} else if (ConfigHelper.eu_citizen == 1) {
				radioGroupEu.check(R.id.euCitizenYes);
			}

			if (ConfigHelper.kid_under_16 == 0) {
				radioGroup16Year.check(R.id.kid_under_16No);
			} else if (ConfigHelper.kid_under_16 == 1) {
				radioGroup16Year.check(R.id.kid_under_16Yes);
			}
		}

		String emailParam = getIntent().getStringExtra("email");

		// See if the active session is open
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// With a Facebook token the account needs no password; the same layout is hidden when
		// editing, and saveUserInfo skips the password checks in both cases.
		if (accessToken != null || isEdit) {
			LinearLayout layoutPassword = (LinearLayout)findViewById(R.id.layoutPassword);
			layoutPassword.setVisibility(View.GONE);
		}

		if (facebookId != null || isEdit || emailParam != null) {
	        if (facebookId != null) {
	        	// Fills the format placeholder in facebookPictureURL with the id and shows the
	        	// picture center-cropped with rounded corners.
	        	Glide.with(this)
					.load(String.format(FacebookHelper.facebookPictureURL, facebookId))
					.apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(50)))
					.into(profilePictureButton);
	        }
	        else if (isEdit) {
	        	UserHelper.loadProfileImage(this, profilePictureButton, "Small");
	        }

	        // Each field is overwritten only when its extra is present, so a missing extra leaves
	        // the field as the layout defines it.
	        if(getIntent().getStringExtra("first_name") != null) {
				inputFirstName.setText(getIntent().getStringExtra("first_name"));
	        }
	        if(getIntent().getStringExtra("last_name") != null) {
				inputLasttName.setText(getIntent().getStringExtra("last_name"));
	        }
	        if(getIntent().getStringExtra("email") != null) {
				inputEmail.setText(getIntent().getStringExtra("email"));
	        }
	        if(getIntent().getStringExtra("name") != null) {
				inputUsername.setText(getIntent().getStringExtra("name"));
	        }

		}
	}

	public void saveUserInfo(View v) {
		UiHelper.animateView(progressOverlay, View.VISIBLE, .4f, 300);

		// The handler was created on the main thread, so the checks below run there, 800 ms
		// after the overlay starts fading in. The registration call runs in the background.
		formCheckHandler.postDelayed(new Runnable() {
			public void run() {
				// Form input values
				String errors = "";
				String username = inputUsername.getText().toString();
				String lastName = inputLasttName.getText().toString();
				String firstName = inputFirstName.getText().toString();
				String email = inputEmail.getText().toString();
				String password = "";

				// See if the active session is open
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				
				// Form checks
				if (username.isEmpty()) { errors += getString(R.string.register_form_username_required) + "\n"; }
				// The alphanumeric rule is checked only on a non-empty name, so an empty username
				// yields one message, not two.
				if (!username.isEmpty() && !MiscHelper.isAlphaNumeric(username)) { errors += getString(R.string.register_form_username_alpha) + "\n"; }
				if (lastName.isEmpty()) { errors += getString(R.string.register_form_lastname_required) + "\n"; }
				if (firstName.isEmpty()) { errors += getString(R.string.register_form_firstname_required) + "\n"; }
				if (email.isEmpty() || !MiscHelper.isValidEmail(email)) { errors += getString(R.string.register_form_email_valid) + "\n"; }
				if (accessToken == null && !isEdit) { 
					password = inputPassword.getText().toString();
					if (password.isEmpty()) { errors += getString(R.string.register_form_password_required) + "\n"; }
					// The two checks are independent: an empty password adds both the required and
					// the too-short message, while "abc12" adds only the second.
					if (password.length() < 6) { errors += getString(R.string.register_form_password_too_short) + "\n"; }
				}

				if (!isEdit) {
					// getCheckedRadioButtonId returns -1 when no button in the group is selected.
					if(radioGroupEu.getCheckedRadioButtonId() == -1){
						errors += getString(R.string.register_form_eu_citizen_required) + "\n";
					}
					if(radioGroup16Year.getCheckedRadioButtonId() == -1){
						errors += getString(R.string.register_form_kid_under_16_required) + "\n";
					}
					else if(radioGroupEu.getCheckedRadioButtonId() == R.id.euCitizenYes && radioGroup16Year.getCheckedRadioButtonId() == R.id.kid_under_16Yes){
						errors += getString(R.string.register_form_not_eligible_due_to_gdpr_kid) + "\n";
					}
				}

				// Form submit
				if (errors.isEmpty() && UserHelper.isUserRegisterComplete()) {
					// Reached for a valid form when registration is already complete; the GDPR
					// answers are stored before the profile is saved.
					saveRadioGDPR();

					// going to save facebook id and first/last/username/email
					boolean result = UserHelper.saveUserProfile(facebookId, username, firstName, lastName, email);
					
        			// Check if we need to save profile image
        			if (result && profilePictureButton.getVisibility() == View.VISIBLE && !MiscHelper.checkImageResource(RegisterManuallyActivity.this, profilePictureButton, R.drawable.profile_image_select)) {
        				// A hidden picture view or one still showing the placeholder drawable is
        				// not saved, and the overlay is hidden here; when an image is saved this
        				// branch leaves the overlay shown.
        				UserHelper.saveUserProfileImageFromImageView(RegisterManuallyActivity.this, profilePictureButton);
					} else {
                    	UiHelper.animateView(progressOverlay, View.GONE, 0, 300);
        			}	
        			
					if (!result) {
							// Error codes 202 and 203 select the username-taken and email-taken
							// messages; any other failure gets the generic message.
							if (UserHelper.lastErrorCode == 202) {
								UiHelper.showAlertDialog(getString(R.string.register_form_username_taken), RegisterManuallyActivity.this);
								
							} else if (UserHelper.lastErrorCode == 203) { 
								UiHelper.showAlertDialog(getString(R.string.register_form_email_taken), RegisterManuallyActivity.this);
								
							} else {
								UiHelper.showAlertDialog(getString(R.string.login_password_unknown_error), RegisterManuallyActivity.this);
							}
					}
					
				} else if (errors.isEmpty() && !UserHelper.isUserRegisterComplete()) {
					// Valid form but registration not complete: the account is created through the
					// auth_register cloud function instead of saveUserProfile.
					saveRadioGDPR();

					// Save params to hashmap
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("firstName", firstName);
					params.put("lastName", lastName);
					params.put("username", username);
					params.put("email", email);

					// The Facebook token takes the place of the password; in that case password is
					// still the empty string set above, matching the field hidden in onCreate.
					if (accessToken != null) {
						// logged in by facebook
						params.put("facebookAccessToken", accessToken.getToken());
					} else {
						// logged in manually
						params.put("password", password);
					}

					// The callback runs after the server responds; every failure path below hides
					// the overlay, and a null token with no error does so without showing a
					// dialog.
					ParseCloud.callFunctionInBackground("auth_register", params, new FunctionCallback<String>() {
					public void done(String sessionToken, ParseException e) {
					if (e == null) {

						MiscHelper.debug("sessionToken received: " + (sessionToken != null));

						if (sessionToken != null) {
							// Adopts the returned session token as the current user before the
							// installation is bound and any profile image is saved.
							ParseUser.becomeInBackground(sessionToken, new LogInCallback() {

								public void done(ParseUser user, ParseException e) {
									if (user != null) {
										// The token could be validated

										try {
											// A NullPointerException raised while tracking is only
											// logged, so it does not stop the rest of the sign-up
											// flow.
											amplitudeAnalytics.trackSignupCompleted(user.getString("fullName"));
										} catch (NullPointerException ne) {
											MiscHelper.debug(ne.getMessage());
										}
										
										// bind installation to current user
										UserHelper.bindCurrentUserToInstallation();
										MiscHelper.debug("The current user is now set to user.");

					        			// Check if we need to save profile image
					        			if (profilePictureButton.getVisibility() == View.VISIBLE && !MiscHelper.checkImageResource(RegisterManuallyActivity.this, profilePictureButton, R.drawable.profile_image_select)) {
					        				// With a picture to save the activity stays open;
					        				// otherwise sign-up ends here by closing it.
					        				UserHelper.saveUserProfileImageFromImageView(RegisterManuallyActivity.this, profilePictureButton);
										} else {
		                                	// return to main
											finish();
		        						}
										
									} else {
										// Something went wrong.
										UiHelper.animateView(progressOverlay, View.GONE, 0, 300);
										UiHelper.showAlertDialog(getString(R.string.login_password_unknown_error), RegisterManuallyActivity.this);
										amplitudeAnalytics.trackLoginFailed("The token could not be validated", "Register");
									}
								}
							});

						} else {
							// Something went wrong
							UiHelper.animateView(progressOverlay, View.GONE, 0, 300);
						}

					} else {
						UiHelper.animateView(progressOverlay, View.GONE, 0, 300);
						MiscHelper.debug("auth_register:" + e.getMessage() + " code: " + e.getCode());

						UiHelper.showAlertDialog(e.getMessage(), RegisterManuallyActivity.this);
					}
					}
					});

				} else {
                	// Validation failed: errors holds one newline-terminated line per problem
                	// found, shown together under a single title.
                	UiHelper.animateView(progressOverlay, View.GONE, 0, 300);

					String title = getString(R.string.register_form_error_intro);
					UiHelper.showAlertDialog(title, errors, RegisterManuallyActivity.this);
				}
			}
		}, 800);
	}

	/**
	 * Writes only an answer that is actually selected, so an unchecked group leaves the stored
	 * value untouched; in edit mode nothing is written.
	 */
	public void saveRadioGDPR(){
		if(isEdit == false) {
			if (radioGroupEu.getCheckedRadioButtonId() == R.id.euCitizenYes) {
				ConfigHelper.setEu_citizen(this, 1);
			} else if (radioGroupEu.getCheckedRadioButtonId() == R.id.euCitizenNo) {
				ConfigHelper.setEu_citizen(this, 0);
			}

			if (radioGroup16Year.getCheckedRadioButtonId() == R.id.kid_under_16Yes) {
				ConfigHelper.setKid_under_16(this, 1);
			} else if (radioGroup16Year.getCheckedRadioButtonId() == R.id.kid_under_16No) {
				ConfigHelper.setKid_under_16(this, 0);
			}
		}
	}

	/**
	 * Requests missing permissions and shows the source dialog at once; because the request is
	 * asynchronous, a quick first choice can still find a permission ungranted and show the
	 * permission toast.
	 */
	public void takePhoto(View v) {
		// request permissions
		requestPermission();
		
		CharSequence[] buttons = {getString(R.string.edit_profile_edit_picture_camera), getString(R.string.edit_profile_edit_picture_library), getString(R.string.edit_profile_edit_picture_cancel)};
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getString(R.string.edit_profile_edit_picture_title));
            b.setCancelable(true);
            b.setItems(buttons, new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int item) {
					
					// The item index follows the order of buttons: 0 camera, 1 library, 2 cancel.
					if (item == 0) {
						
						// check feature and permission
						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && hasPermission(CAMERA)) {
							// Records which source was launched, since both sources use request
							// code 1.
							TAKE_OR_PICK = 1;
							
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
								startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
							}
						} else {
							Toast.makeText(RegisterManuallyActivity.this, getString(R.string.edit_profile_permission), Toast.LENGTH_SHORT).show();
						}
					}
					else if (item == 1){
						// check permission
						if (hasPermission(READ_EXTERNAL_STORAGE) && hasPermission(WRITE_EXTERNAL_STORAGE)) {
							TAKE_OR_PICK = 2;

							Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(choosePictureIntent, RESULT_LOAD_IMAGE);
						} else {
							Toast.makeText(RegisterManuallyActivity.this, getString(R.string.edit_profile_permission), Toast.LENGTH_SHORT).show();
						}
					} else if (item == 2) {
						dialog.cancel();

					} else {
						dialog.cancel();
					}
			}
		});
        
        AlertDialog alert = b.create();
        alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera app returns a small bitmap in the "data" extra of the result intent.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && null != data && TAKE_OR_PICK == 1) {
			Bundle extras = data.getExtras();
			Bitmap imageBitmap = (Bitmap) extras.get("data");
			
			profilePictureButton.setImageBitmap(imageBitmap);
		}
		
		// Library
		else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data && TAKE_OR_PICK == 2) {
			Uri selectedImage = data.getData();
			// Resolves the picked content URI to a file path through the media DATA column, then
			// decodes that file into the picture view.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor != null) {	
				cursor.moveToFirst();
	
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
	
				profilePictureButton.setImageBitmap(BitmapFactory.decodeFile(picturePath));
			}
		}
	}

	/**
	 * Closing before registration is complete logs out of Facebook; a fully registered user keeps
	 * the session.
	 */
	public void closeClick(View v) {
		// See if the active session is open
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			if (UserHelper.isUserRegisterComplete() == false) {
				LoginManager.getInstance().logOut();
			}
		}

		finish();
	}

	// permission method.
	private void requestPermission() {
		// Runtime permissions only above API level 22
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			// Only ungranted permissions are requested; if all three are already granted no system
			// dialog appears.
			String[] perms = {READ_EXTERNAL_STORAGE, CAMERA, WRITE_EXTERNAL_STORAGE};
			String[] permissionsToRequest = new String[0];

			// remove already approved permissions from the list.
			List<String> arrayListPermissionsToRequest = new ArrayList<String>(Arrays.asList(perms));

			for (int i = 0 ; i < perms.length ; i++) {
				if (hasPermission(perms[i])) {
					arrayListPermissionsToRequest.remove(perms[i]);
				}
			}

			// Passing an empty array makes toArray allocate a new array sized to the list.
			permissionsToRequest = arrayListPermissionsToRequest.toArray(permissionsToRequest);

			// at least one permission is required to ask the user
			if (permissionsToRequest.length > 0) {
				int permsRequestCode = 200;
				requestPermissions(permissionsToRequest, permsRequestCode);
			}
		}
	}

	private boolean hasPermission(String permission) {
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			// Permissions are granted at install time on API level 22 or lower
			return true;
		}
		else {
			return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}
	}

	// permissions
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * Static, so the last chosen source is shared by every instance of this activity and outlives
	 * its recreation while the process lives.
	 */
	private static int TAKE_OR_PICK = 0;
	private static String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static String CAMERA = Manifest.permission.CAMERA;
}
