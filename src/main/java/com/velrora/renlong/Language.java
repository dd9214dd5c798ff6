/*
 * Finds an Android string resource for a key by trying several spellings of the key against the
 * app's package. It returns the first match's text, or an empty string when the key is empty, no
 * context exists or nothing matches.
 */
package com.velrora.renlong;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Language {
  public static String getLocalizedString(String key) {
    if (key == null || key.length() == 0) return "";
    Context context = Cocos2dxActivity.getContext();
    if (context == null) return "";
    Resources resources = context.getResources();
    String packageName = AppInfo.getPackageName();
    // Tried in this order. For "mainMenu" the candidates are "mainMenu", "mainmenu", "mainMenu",
    // "mainmenu" and then "main_menu".
    String[] candidates = new String[] {
        key,
        key.toLowerCase(Locale.ENGLISH),
        key.replace(".", "_"),
        key.replace(".", "_").toLowerCase(Locale.ENGLISH),
        key.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ENGLISH)
    };
    for (String candidate : candidates) {
      // getIdentifier returns 0 when no string of that name exists, so the loop goes on to the
      // next spelling.
      int id = resources.getIdentifier(candidate, "string", packageName);
      if (id != 0) return resources.getString(id);
    }
    return "";
  }
}
