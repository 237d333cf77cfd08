/*
 * Runs the sign-up form and, when isSetup answers true, the profile edit that reuses it. In setup
 * mode onCreate fills the fields from the private preferences. The pickers fill country, state and
 * class from DbTool cursors, the birthday from a date picker, and the sex from a dialog. The photo
 * comes from the camera or the gallery and is scaled to 120x120. Next checks the required fields,
 * then register sends them by SOAP on a worker thread. On an "OK-<id>" reply it uploads the photo
 * and keeps a local JPEG copy. The worker hands control back through handler, which on success
 * saves the preferences, updates AppParameter and opens AppSearch. The worker writes callresult,
 * imagename and logo, and the handler reads them on the main thread.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.DalreVio.DbTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sign-up form (layout userreg). UserSetup reuses it with layout usersetup and the updateuser method.
 */
public class UserRegister extends Activity {

	/**
	 * Name of the private preferences file that setup mode reads and saveSettings writes;
	 * WriteActivityMessage and WriteWallMessage open a file with the same name.
	 */
	public static final String SETTING_INFO = "setting_infos";
	/**
	 * Preference key for the chosen class's photo value, which is kept in classphoto.
	 */
	public static final String MYCLASSPHOTO = "classphoto";

	private EditText email, password, firstname, lastname, city, cellphone, something;
	private TextView country, state, birthday, sex, classtxt;
	private ImageView userlogoimg;
	private Bitmap logo;
	/**
	 * "1" for male and "0" for female, set only by setSex; it stays "" until a choice is made, and
	 * the Next check then refuses the form.
	 */
	private String sexcode = "";
	/**
	 * Filled from column 2 of the chosen class row, without its first character, and saved under
	 * MYCLASSPHOTO.
	 */
	private String classphoto = "";
	/**
	 * Set by the worker only after the photo upload reply contains "OK"; while it is ""
	 * saveSettings leaves the stored image path untouched.
	 */
	private String imagename = "";
	/**
	 * Reply text of the register or updateuser call, written on the worker thread before message 1
	 * is sent and read by handler.
	 */
	private String callresult = "";
	/**
	 * Non-cancelable progress dialog shown by register and dismissed by handler for either
	 * message.
	 */
	private ProgressDialog dialog = null;

	/** UserSetup answers true: the form is filled from the preferences and saved with updateuser. */
	protected boolean isSetup() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup mode and sign-up share every view id, so the lookups below serve both layouts.
		setContentView(isSetup() ? R.layout.usersetup : R.layout.userreg);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		userlogoimg = (ImageView) findViewById(R.id.userlogoimg);
		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);
		something = (EditText) findViewById(R.id.something);
		city = (EditText) findViewById(R.id.city);
		country = (TextView) findViewById(R.id.country);
		state = (TextView) findViewById(R.id.state);
		cellphone = (EditText) findViewById(R.id.cellphone);
		birthday = (TextView) findViewById(R.id.birthday);
		sex = (TextView) findViewById(R.id.sex);
		classtxt = (TextView) findViewById(R.id.classtxt);

		if (isSetup()) {
			SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
			email.setText(settings.getString(Login.MYNAME, ""));
			// In setup mode the email stays the stored Login.MYNAME value and cannot be edited.
			email.setEnabled(false);
			password.setText(settings.getString(Login.MYPASSWORD, ""));
			firstname.setText(settings.getString(Login.MYFIRSTNAME, ""));
			lastname.setText(settings.getString(Login.MYLASTNAME, ""));
			something.setText(settings.getString(Login.MYSOMETHING, ""));
			city.setText(settings.getString(Login.MYCITY, ""));
			country.setText(settings.getString(Login.MYCOUNTRY, ""));
			state.setText(settings.getString(Login.MYSTATE, ""));
			cellphone.setText(settings.getString(Login.MYCELLPHONE, ""));
			birthday.setText(settings.getString(Login.MYBIRTHDAY, ""));
			String s = settings.getString(Login.MYSEX, "");
			// Accepts the "1"/"0" codes that saveSettings writes as well as text starting with
			// "M": "1" or "Male" give male, "0" or "Female" give female, and an empty value leaves
			// sex unset.
			if (!s.equals("")) setSex(s.startsWith("M") || s.startsWith("1"));
			classtxt.setText(settings.getString(Login.MYCLASS, ""));
			classphoto = settings.getString(MYCLASSPHOTO, "");
			// The stored path looks like "/dalviNor/userlogo/u<millis>.jpg"; dropping "userlogo/"
			// gives "/dalviNor/u<millis>.jpg", the file register writes under external storage.
			String img = settings.getString(Login.MYIMAGE, "");
			if (!img.equals(""))
				userlogoimg.setImageBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + img.replace("userlogo/", "")));
		}

		userlogoimg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CharSequence[] items = { getText(R.string.take_photo), getText(R.string.pick_photo) };
				new AlertDialog.Builder(UserRegister.this).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int item) {
						if (item == 0) {
							// Request code 1 is the camera, whose thumbnail comes back in the
							// "data" extra, and 2 is the gallery; onActivityResult tells them
							// apart by these codes.
							startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
						} else {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent, 2);
						}
					}
				}).show();
			}
		});

		findViewById(R.id.btnCountry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DbTool db = new DbTool(UserRegister.this);
				// Countries are listed from cursor column 0.
				pick(db.SelectCountry(""), 0, country, db);
			}
		});
		findViewById(R.id.btnState).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DbTool db = new DbTool(UserRegister.this);
				// States are filtered by the country text shown at the moment of the click and
				// listed from column 1.
				pick(db.SelectState(country.getText().toString()), 1, state, db);
			}
		});
		findViewById(R.id.btnClass).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DbTool db = new DbTool(UserRegister.this);
				Cursor c = db.SelectClass("");
				final List<String> names = new ArrayList<String>();
				final List<String> photos = new ArrayList<String>();
				// Display names come from column 2 when R.string.chinese is "0" and from column 4
				// otherwise, while photos always come from column 2; both drop their first
				// character through substring(1).
				int col = getText(R.string.chinese).equals("0") ? 2 : 4;
				if (c.moveToFirst()) {
					do {
						names.add(c.getString(col).substring(1));
						photos.add(c.getString(2).substring(1));
					} while (c.moveToNext());
				}
				c.close();
				db.close();
				new AlertDialog.Builder(UserRegister.this).setTitle("Please select")
						.setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int item) {
								classtxt.setText(names.get(item));
								// The names and photos lists share indexes, so the chosen item
								// picks the matching photo.
								classphoto = photos.get(item);
							}
						}).setNegativeButton("Cancel", null).show();
			}
		});
		findViewById(R.id.btnBirthday).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// Without a parsable birthday the picker opens on January 1 twenty years before
				// the current year; month is zero-based here.
				int y = cal.get(Calendar.YEAR) - 20, m = 0, d = 1;
				String[] b = birthday.getText().toString().split("-");
				if (b.length == 3) {
					try {
						// A stored "yyyy-MM-dd" value reopens the picker on that day: month text
						// 05 becomes 4. If a part fails to parse, the parts already read are kept
						// and the rest keep their defaults.
						y = Integer.parseInt(b[0]);
						m = Integer.parseInt(b[1]) - 1;
						d = Integer.parseInt(b[2]);
					} catch (NumberFormatException e) {
					}
				}
				new DatePickerDialog(UserRegister.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// Turns the picker's zero-based month back into one-based text, so month 4
						// and day 7 are written as "-05-07"; saveSettings later reads the first
						// four characters as the year.
						birthday.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
					}
				}, y, m, d).show();
			}
		});
		findViewById(R.id.btnSex).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(UserRegister.this).setItems(new CharSequence[] { "Male", "Female" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int item) {
								setSex(item == 0);
							}
						}).show();
			}
		});
		findViewById(R.id.btnSomething).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inserts the R.string.wantto text only into an empty field, so typed text is
				// never replaced.
				if (something.getText().toString().equals(""))
					something.setText(getText(R.string.wantto));
			}
		});
		findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the first missing field is reported, in this order; last name, country and
				// cellphone are not checked.
				int need = 0;
				if (text(email).equals("")) need = R.string.emailneeded;
				else if (text(password).equals("")) need = R.string.passwordneeded;
				else if (text(firstname).equals("")) need = R.string.firstnameneeded;
				else if (text(state).equals("")) need = R.string.stateneeded;
				else if (text(city).equals("")) need = R.string.cityneeded;
				else if (text(birthday).equals("")) need = R.string.birthdayneeded;
				else if (sexcode.equals("")) need = R.string.sexneeded;
				else if (text(something).equals("")) need = R.string.somethingneeded;
				else if (text(classtxt).equals("")) need = R.string.classneeded;
				if (need != 0) {
					Toast.makeText(UserRegister.this, getText(need), Toast.LENGTH_SHORT).show();
					return;
				}
				register();
			}
		});
	}

	/**
	 * Trims surrounding blanks, so a field of spaces counts as empty in the Next check.
	 */
	private static String text(TextView v) {
		return v.getText().toString().trim();
	}

	private void setSex(boolean male) {
		sexcode = male ? "1" : "0";
		sex.setText(male ? "Male" : "Female");
	}

	// Lists column col of the cursor and puts the chosen value into target.
	private void pick(Cursor c, int col, final TextView target, DbTool db) {
		final List<String> items = new ArrayList<String>();
		if (c.moveToFirst()) {
			do {
				items.add(c.getString(col));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		new AlertDialog.Builder(this).setTitle("Please select")
				.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int item) {
						// Picking a different country clears the state, since the state list
						// depends on the country; picking the same one keeps it.
						if (target == country && !items.get(item).equals(text(country))) state.setText("");
						target.setText(items.get(item));
					}
				}).setNegativeButton("Cancel", null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or capture, or one without data, leaves logo as it was.
		if (resultCode != RESULT_OK || data == null) return;
		Bitmap bm = null;
		try {
			// Only request 1 reads the bitmap extra and only request 2 decodes the content URI, so
			// an unknown request code leaves bm null.
			if (requestCode == 1 && data.getExtras() != null) bm = (Bitmap) data.getExtras().get("data");
			if (requestCode == 2 && data.getData() != null)
				bm = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bm != null) {
			// Every image is forced to 120x120, so a non-square one is stretched; logo changes
			// only when decoding gave a bitmap.
			logo = Bitmap.createScaledBitmap(bm, 120, 120, true);
			userlogoimg.setImageBitmap(logo);
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			// Message 1 with a reply starting with "OK" is success; message 1 with any other reply
			// shows that reply text, and message 0 shows the connection error. In both failure
			// cases the form stays open for another try.
			if (msg.what == 1 && callresult.startsWith("OK")) {
				saveSettings();
				AppParameter appp = (AppParameter) getApplication();
				appp.setEmail(text(email));
				// The register flag is set only by a new sign-up, not by a profile edit.
				appp.setRegister(!isSetup());
				// Finishing before starting AppSearch takes this form off the back stack.
				finish();
				startActivity(new Intent(UserRegister.this, AppSearch.class));
			} else if (msg.what == 1) {
				Toast.makeText(UserRegister.this, callresult, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(UserRegister.this, getText(R.string.connectionerror), Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Called from the worker thread; it only queues the flag for handler on the main thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	private void saveSettings() {
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(Login.MYNAME, text(email)).putString(Login.MYPASSWORD, password.getText().toString());
		// The user name is built as first name, a space and last name, so an empty last name
		// leaves a trailing space.
		ed.putString(Login.MYUSERNAME, text(firstname) + " " + text(lastname));
		ed.putString(Login.MYFIRSTNAME, text(firstname)).putString(Login.MYLASTNAME, text(lastname));
		ed.putString(Login.MYCOUNTRY, text(country)).putString(Login.MYSTATE, text(state)).putString(Login.MYCITY, text(city));
		ed.putString(Login.MYBIRTHDAY, text(birthday)).putString(Login.MYSEX, sexcode);
		ed.putString(Login.MYCELLPHONE, text(cellphone)).putString(Login.MYSOMETHING, text(something));
		ed.putString(Login.MYCLASS, text(classtxt)).putString(MYCLASSPHOTO, classphoto);
		try {
			// Age is the current year minus the birthday's first four characters, ignoring month
			// and day: a year 30 below the current one gives "30".
			ed.putString(Login.MYAGE, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(text(birthday).substring(0, 4))));
		} catch (RuntimeException e) {
		}
		// Only a new sign-up resets the like and app counts to "0"; a profile edit keeps the
		// stored counts.
		if (!isSetup()) ed.putString(Login.MYLIKENUMBER, "0").putString(Login.MYAPPNUMBER, "0");
		// Stored with "userlogo/" in the path; onCreate removes that part to find the file written
		// in register.
		if (!imagename.equals("")) ed.putString(Login.MYIMAGE, "/dalviNor/userlogo/" + imagename + ".jpg");
		// commit writes synchronously, so the preferences are complete before AppSearch starts.
		ed.commit();
	}

	private void register() {
		// Cleared first so that a reply left over from an earlier attempt is never read by
		// handler.
		callresult = "";
		dialog = ProgressDialog.show(this, null, getText(R.string.wait), true, false);
		// A new sign-up without a chosen photo uploads the default drawable; a profile edit
		// without a new photo leaves logo null and skips the upload.
		if (logo == null && !isSetup()) logo = BitmapFactory.decodeResource(getResources(), R.drawable.defaultuser);
		// Read on the main thread before the worker starts; each value matches the entry at the
		// same index in names, and the password goes out as its Login.MD5 digest.
		final String[] values = { text(email), Login.MD5(password.getText().toString()), text(firstname), text(lastname),
				text(country), text(state), text(city), text(birthday), sexcode, text(cellphone), text(something), text(classtxt) };
		new Thread() {
			public void run() {
				String[] names = { "email", "password", "firstname", "lastname", "country", "state", "city", "birthday",
						"sex", "cellphone", "something", "class" };
				try {
					// The same field list goes to register for a sign-up and to updateuser for a
					// profile edit.
					callresult = call("http://www.sample-host.example/Service.asmx", isSetup() ? "updateuser" : "register", names, values);
					Log.d("WeAndroids", "register " + callresult);
					// A reply such as "OK-57" carries the user id after the dash; split("-")[1]
					// gives "57", which is sent as uid.
					if (callresult.startsWith("OK") && callresult.indexOf("-") > 0 && logo != null) {
						String name = "u" + System.currentTimeMillis();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The JPEG bytes at quality 90 are Base64-encoded for the fs field and
						// kept in baos for the local copy.
						logo.compress(Bitmap.CompressFormat.JPEG, 90, baos);
						String fs = new String(Base64.encode(baos.toByteArray()));
						String r = call("https://www.service-host.example/Service.asmx", "updatephoto",
								new String[] { "uid", "fs", "phototype", "photoname" },
								new String[] { callresult.split("-")[1], fs, "1", name });
						// The local file is written and imagename is set only when the upload
						// reply contains "OK", so saveSettings records a path only for an uploaded
						// photo.
						if (r.contains("OK")) {
							File dir = new File(Environment.getExternalStorageDirectory() + "/dalviNor/");
							dir.mkdirs();
							FileOutputStream fos = new FileOutputStream(new File(dir, name + ".jpg"));
							fos.write(baos.toByteArray());
							fos.close();
							imagename = name;
						}
					}
					// Sent after a completed main call whatever the photo reply was; an exception
					// from either call or from the file write sends 0 instead.
					sendMsg(1);
				} catch (IOException e) {
					e.printStackTrace();
					sendMsg(0);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					sendMsg(0);
				}
			}
		}.start();
	}

	/**
	 * Builds one SOAP 1.1 request with ksoap2's dotNet flag set, pairing names[i] with values[i],
	 * so values needs at least as many entries as names. Every method except updatephoto also gets
	 * the datastr field. The action is the namespace followed by the method name, and the reply is
	 * returned as text. A SoapFault is rethrown as IOException, so callers handle one failure
	 * path.
	 */
	private String call(String webURL, String MethodName, String[] names, String[] values) throws IOException, XmlPullParserException {
		String NameSpace = "http://microsoft.com/webservices/";
		SoapObject request = new SoapObject(NameSpace, MethodName);
		for (int i = 0; i < names.length; i++)
			request.addProperty(names[i], values[i]);
		if (!MethodName.equals("updatephoto")) request.addProperty("datastr", "dalviNor");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.bodyOut = request;
		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
		hts.call(NameSpace + MethodName, envelope);
		try {
			return envelope.getResponse().toString();
		} catch (SoapFault e) {
			throw new IOException(e.toString());
		}
	}
}
