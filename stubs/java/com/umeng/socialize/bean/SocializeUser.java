/*
 * Stand-in for the user of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 */
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.List;

public class SocializeUser {
	/** accounts signed in on the platforms; the stand-in signs none in */
	public List<SnsAccount> mAccounts = new ArrayList<SnsAccount>();
}
