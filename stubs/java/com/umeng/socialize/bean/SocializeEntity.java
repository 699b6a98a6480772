/*
 * Stand-in for the share entity of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * The app only receives it in SnsPostListener.onComplete and reads nothing from it.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
