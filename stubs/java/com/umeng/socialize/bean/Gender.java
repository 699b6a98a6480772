/*
 * Stand-in for the account gender of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 */
package com.umeng.socialize.bean;

public enum Gender {
	MALE, FEMALE
}
