/*
 * Parses a user XML document through SAX callbacks into a list of UserList objects and one
 * UserListConditions record. startElement tracks whether a conditions or user section is open and
 * copies each child's data attribute into the matching object; characters may then overwrite user
 * fields with the child's text. Closing a userwords element finishes one user: that user is
 * appended to the list and a fresh object is started. Results are read after parsing through
 * getUserLists and getUserListConditions.
 */
package com.XML;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserListHandler extends DefaultHandler {

	/**
	 * Replaced by a new list on each startDocument, so reusing the handler drops earlier results.
	 */
	private List<UserList> UserLists;

	/**
	 * Null after endDocument, which makes characters skip every field update.
	 */
	private UserList userlist;

	private final String CONDITIONS_SECTION = "conditions";

	private final String USER_SECTION = "user";

	private boolean is_Conditions_Section = false;

	private boolean is_User_Section = false;


	/**
	 * Local name of the last element started; endElement resets it to null, so text between tags
	 * matches no field.
	 */
	private String currentElement;

	private String textString;

	private static final String fuserid = "userid";
	private static final String fusername = "username";
	private static final String fuserlogo = "userlogo";
	private static final String fuserage = "userage";
	private static final String fusermobile = "usermobile";
	private static final String frecentactions = "recentactions";
	private static final String fuserwords = "userwords";
	
	public List<UserList> getUserLists() {
		return UserLists;
	}
 
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		UserLists = new ArrayList<UserList>();
		userlist = new UserList();
		Log.d("dataAttribute", "初始化1");
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (userlist != null) {
			// Text may come in several chunks; each field gets the element's text so far.
			textString = textString + new String(ch, start, length);
			String valueString = textString;
			Log.d("dataAttribute", valueString);

			// userid is not in this chain, so it comes only from the data attribute; for the other
			// fields, an element's text overwrites its attribute value.
			if (fusername.equals(currentElement)) {
				userlist.setusername(valueString);
			} else if (fuserlogo.equals(currentElement)) {
				userlist.setuserlogo(valueString);
			} else if (fuserage.equals(currentElement)) {
				userlist.setuserage(valueString);
			} else if (fusermobile.equals(currentElement)) {
				userlist.setusermobile(valueString);
			}  else if (frecentactions.equals(currentElement)) {
				userlist.setrecentactions(valueString);
			} else if (fuserwords.equals(currentElement)) {
				userlist.setuserwords(valueString);
			} 
		}

		super.characters(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Section elements switch which object the following "data" attributes go to
		if (localName.equals(CONDITIONS_SECTION)) {
			is_Conditions_Section = true;
			is_User_Section = false;
		} else if (localName.equals(USER_SECTION)) {

			is_Conditions_Section = false;
			is_User_Section = true;

		} else {
			// getValue returns null when the attribute is missing, and that null is stored as the
			// field value.
			String dataAttribute = attributes.getValue("data");

			if (is_Conditions_Section) {

				Log.d("dataAttribute", "" + dataAttribute);

				if (localName.equals("condition")) {
					userListConditions.setcondition(dataAttribute);
				} else if (localName.equals("area")) {
					userListConditions.setarea(dataAttribute);
				} else if (localName.equals("happentime")) {
					userListConditions.sethappentime(dataAttribute);
				}

			} else if (is_User_Section) {

				if (localName.equals(fuserid)) {
					userlist.setuserid(dataAttribute);
				}
				if (localName.equals(fusername)) {
					userlist.setusername(dataAttribute);
				}
				if (localName.equals(fuserlogo)) {
					userlist.setuserlogo(dataAttribute);
				}
				if (localName.equals(fuserage)) {
					userlist.setuserage(dataAttribute);
				}
				if (localName.equals(fusermobile)) {
					userlist.setusermobile(dataAttribute);
				}
				if (localName.equals(frecentactions)) {
					userlist.setrecentactions(dataAttribute);
				}
				if (localName.equals(fuserwords)) {
					userlist.setuserwords(dataAttribute);
				}

				Log.d("dataAttribute", "处理中" + dataAttribute);
			}

		}
		// Set for every element, section tags included, and the buffer is restarted so each
		// element's text starts empty.
		currentElement = localName;
		textString = "";
	}

	/**
	 * Created once with the handler and not reset by startDocument, so values from an earlier
	 * parse remain unless they are overwritten.
	 */
	UserListConditions userListConditions = new UserListConditions();

	public String getUserListConditions() {
		return userListConditions.getUserListConditions();
	}

	@Override
	public void endDocument() throws SAXException {
		userlist = null;
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// A user is added only when userwords closes; without it, the user's fields carry over
		// into the next user.
		if (fuserwords.equals(localName) && userlist != null) {
			Log.d("dataAttribute", "处理结束" + localName);
			Log.d("dataAttribute", "处理结束" + userlist.getuserid());
			Log.d("dataAttribute", "处理结束" + userlist.getusername());
			
			UserLists.add(userlist);
            
			userlist = new UserList();
			Log.d("dataAttribute", "初始化2");
		}
		currentElement = null;
	}

}
