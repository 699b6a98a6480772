/*
 * Turns JSON objects from the server into User and SystemProperties models. parseUser and
 * parseSystemProperties each create the model first, then copy fields key by key. An optional
 * field is set only when its key is present and not JSON null, so an absent key leaves the model's
 * default. parseSystemProperties passes the ExtRadios text to parseExtRadios and splits the
 * PlatformPayFilter text itself. Both public methods catch and print every exception; parseUser
 * then returns the partly filled user, while parseSystemProperties returns null.
 */
package com.fenberen.imuapp.sdk;

import com.fenberen.imuapp.model.ExtRadios;
import com.fenberen.imuapp.model.SmsObject;
import com.fenberen.imuapp.model.SystemProperties;
import com.fenberen.imuapp.model.User;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Json Paser
 */
public class JsonPaser {
	/**
	 * A missing or non-integer UserId throws inside the try, so the returned User is still
	 * non-null but keeps only default fields; a failure further down keeps whatever was set before
	 * it.
	 */
	public static User parseUser(JSONObject jsonObj) {
		User user = null;
		try {
			user = new User();
			
			user.setUserId(jsonObj.getInt("UserId"));
			if(!jsonObj.isNull("NickName")) {
			    String tName = jsonObj.getString("NickName");
			    // A nickname starting with the given prefix is stored as an empty string instead.
			    if((tName != null) && tName.startsWith("\u7528\u6237")) {
			        tName = "";
			    }
                user.setNickName(tName);
			}
			if(!jsonObj.isNull("UserPhoneNum")) {
				String phonenum = jsonObj.getString("UserPhoneNum");
				if(phonenum != null) {
					user.setMobileNumber(phonenum);
				}
			}
			if(!jsonObj.isNull("Interest")) {
				user.setInterest(jsonObj.getString("Interest") == null
								? ""
								: jsonObj.getString("Interest"));
			}
			if(!jsonObj.isNull("Sex")) {
				user.setSex(jsonObj.getString("Sex") == null 
							? ""
							: jsonObj.getString("Sex"));
			}
			if(!jsonObj.isNull("Birthday")) {
				user.setBirthday(jsonObj.getString("Birthday") == null 
								? ""
								: jsonObj.getString("Birthday"));
			}
			if(!jsonObj.isNull("City")) {
				user.setCity(jsonObj.getString("City") == null
							? ""
							: jsonObj.getString("City"));
			}
			
			if(!jsonObj.isNull("Signing")) {
				user.setSigning(jsonObj.getString("Signing") == null 
						 ? ""
						 : jsonObj.getString("Signing"));
			}
			
			if(!jsonObj.isNull("HeadPortrait")) {
				// HeadPortrait falls back to "0" rather than the empty string used by the text
				// fields above.
				user.setImage(jsonObj.getString("HeadPortrait") == null 
							? "0"
							: jsonObj.getString("HeadPortrait"));
			}
			
			if(!jsonObj.isNull("ThirdPartyId")) {
				user.setOtherCountId(jsonObj.getString("ThirdPartyId"));
			}
			
			if(!jsonObj.isNull("ThirdPartyType")) {
				user.setOtherCountType(jsonObj.getString("ThirdPartyType"));
			}
			
			if(!jsonObj.isNull("IsThirdPartyLogin")) {
				// Any nonzero value counts as true, e.g. 2 gives true and 0 gives false.
				user.setThirdPartyLogin(jsonObj.getInt("IsThirdPartyLogin") == 0 ? false : true);
			}
			
			if(!jsonObj.isNull("SessionId")) {
				user.setSessionId(jsonObj.getString("SessionId"));
			}

			//経験
			if(!jsonObj.isNull("EXP")) {
				user.setExp(jsonObj.getInt("EXP"));
			}

			//等级
			if(!jsonObj.isNull("Level")) {
				user.setLevel(jsonObj.getInt("Level"));
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	
	public static SystemProperties parseSystemProperties(JSONObject jsonObj) {
		SystemProperties systemProperties = null;
		try {
			systemProperties = new SystemProperties();
			// Url and upFileUrl are read without an isNull check, so a missing or null one throws
			// and makes the whole method return null; only these two are trimmed.
			systemProperties.setApiUrl(jsonObj.getString("Url").trim());
			systemProperties.setPortaitUpUrl(jsonObj.getString("upFileUrl").trim());
			if(!jsonObj.isNull("ImServer")) {
                systemProperties.setImServer(jsonObj.getString("ImServer"));
            }
			if(!jsonObj.isNull("ExtRadios")) {
                String strRadios = jsonObj.getString("ExtRadios");
			    systemProperties.setStrRadios(strRadios);
				systemProperties.setExtRadios(parseExtRadios(strRadios));
            }
			if(!jsonObj.isNull("DomobID")) {
			    systemProperties.setDomobId(jsonObj.getString("DomobID"));
			}
			if(!jsonObj.isNull("UiFbUrl")) {
			    systemProperties.setReportUrl(jsonObj.getString("UiFbUrl"));
			}
			if(!jsonObj.isNull("UacUrl")) {
				systemProperties.setUacUrl(jsonObj.getString("UacUrl"));
			}
			if(!jsonObj.isNull("FbUrl")) {
				systemProperties.setFbUrl(jsonObj.getString("FbUrl"));
			}
			if(!jsonObj.isNull("SearchUrl")) {
				systemProperties.setSearchUrl(jsonObj.getString("SearchUrl"));
			}
			if(!jsonObj.isNull("PlatformPayUrl")) {
				systemProperties.setPlatformPayUrl(jsonObj.getString("PlatformPayUrl"));
			}
			if(!jsonObj.isNull("PlatformPayFilter")) {
				String strPayFilters = jsonObj.getString("PlatformPayFilter");
				if(strPayFilters != null && strPayFilters.length() > 0) {
					// Entries are separated by ';' and each must be sender|content; e.g.
					// "a|b;c;d|e|f" yields one SmsObject (sender a, content b), because "c" and
					// "d|e|f" do not split into exactly two parts and are skipped.
					String[] payFilters = strPayFilters.split(";");
					ArrayList<SmsObject> smsObjects = new ArrayList<SmsObject>();
					for (String payFilter : payFilters) {
						String[] pf = payFilter.split("\\|");
						if (pf.length != 2) {
							continue;
						}
						SmsObject smsObj = new SmsObject();
						smsObj.setSender(pf[0]);
						smsObj.setContent(pf[1]);
						smsObjects.add(smsObj);
					}
					systemProperties.setPlatformPayFilter(smsObjects);
				}
			}
		} catch(Exception e) {
		    e.printStackTrace();
			// Any failure discards the partly built object so callers see null.
			systemProperties = null;
		}
		return systemProperties;
	}

	/**
	 * Each ';'-separated entry is name,type,newFlag[,images], with images split on '|' and only
	 * the first kept; e.g. "Rock,3,1,a.jpg|b.jpg" gives name Rock, type 3, newFlag 1, image a.jpg.
	 * An entry with fewer than three fields or a non-numeric number throws and is dropped by the
	 * empty catch, so one bad entry never stops the rest.
	 */
	private static ArrayList<ExtRadios> parseExtRadios(String aStrRadios) {
		ArrayList<ExtRadios> extRadios = new ArrayList<ExtRadios>();
		String[] arrRadios = aStrRadios.split(";");
		for(int i = 0; i < arrRadios.length; ++i) {
			try {
				String[] arrRadio = arrRadios[i].split(",");
				ExtRadios eRadio = new ExtRadios();
				eRadio.setRadioName(arrRadio[0]);
				eRadio.setNewFlag(Integer.parseInt(arrRadio[2]));
				eRadio.setRadioType(Integer.parseInt(arrRadio[1]));
				if(arrRadio.length > 3) {
					String[] imageUrls = arrRadio[3].split("\\|");
					eRadio.setImageUrl(imageUrls[0]);
				}
				extRadios.add(eRadio);
			} catch (Exception e) {}
		}
		return extRadios;
	}
}
