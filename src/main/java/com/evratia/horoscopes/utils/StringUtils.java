/*
 * URL helpers: fixUrl turns a scheme-relative URL into an http one. getRoute reduces the data URI
 * of the launching intent to a route by cutting away the namespace and the web prefixes.
 */
package com.evratia.horoscopes.utils;

import android.app.Activity;
import android.net.Uri;

public class StringUtils {
    public static String fixUrl(String url) {
        if (url != null && url.startsWith("//")) {
            url = "http:" + url;
        }
        return url;
    }

    public static String getRoute(Activity activity) {
        String result = "";
        Uri targetUri = activity.getIntent().getData();
        if (targetUri != null) {
            String targetPath = targetUri.getPath();
            String namespace = Registry.getConfig().getAppNamespace();
            String action1 = "/web/mobile";
            String action2 = "/web";
            // Each parseRoute keeps only what follows the last match. For example,
            // "/web/mobile/daily" becomes "/daily" after the "/web/mobile" step, and the "/web"
            // step leaves it unchanged.
            targetPath = parseRoute(targetPath, namespace);
            targetPath = parseRoute(targetPath, action1);
            targetPath = parseRoute(targetPath, action2);
            result = targetPath;
        }
        return result;
    }

    private static String parseRoute(String path, String command) {
        command = command.endsWith("/") ? command.replace("\\/$", "") : command;
        // command is used as a regular expression.
        String[] parts = path.split(command);
        // When path equals command, split returns an empty array, so "" is returned.
        return parts.length == 0 ? "" : parts[parts.length - 1];
    }
}
