/*
 * Stand-in for the request type of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 */
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
