package com.torbeto.cclibrary.LocalData;

/**
 * The settings screen as opened from the cloud book details screen. Preferences tells it apart with instanceof
 * and switches off the items that cannot be changed from there.
 */
public class PreferencesCloudBookDetails extends Preferences {
}
