/*
 * Drives HttpHandler as an app would, against a live server named by system properties. It checks
 * the map version twice, saving a successful version in local settings so the second round passes
 * it as the current one, then checks beacon data and the licence. Each call reports to its own
 * Waiter, whose await idles the main looper until a callback arrives.
 */
package com.ty.mapdata;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it. Not run by `mvn test`; run it against a map data server:
 * mvn -q test -Dtest=Example -Dserver=http://127.0.0.1:8080 -Dbuilding=10010001 -Droot=/tmp/mapdata
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        String building = System.getProperty("building");
        String root = System.getProperty("root");
        HttpHandler.XUtils3init();

        // The first round passes the stored version, or "" on a fresh install, and the second
        // passes what the first saved.
        for (int i = 0; i < 2; i++) {
            Waiter map = new Waiter();
            HttpHandler.checkMapVersion(server + "/map/version", root, building, "appkey",
                    "", HttpHandler.getLocalValue(context, "mapVersion", ""), map);
            print("map", map.await());
            // Only onSuccess sets version, so after an error the stored value is kept.
            if (map.version != null) {
                HttpHandler.saveLocalValue(context, "mapVersion", map.version);
            }
        }
        Waiter loc = new Waiter();
        // Unlike the map check, the last argument is "" here rather than a stored value.
        HttpHandler.checkLocVersion(server + "/loc/version", root, building, "appkey", "", "", loc);
        print("beacon", loc.await());
        Waiter license = new Waiter();
        HttpHandler.updateLicense(server + "/license", building, "appkey", license);
        print("license", license.await());
    }

    /**
     * A null version means onError ran, or await gave up with nothing set, so code and error print
     * as null.
     */
    private static void print(String what, Waiter result) {
        System.out.println(result.version != null ? what + " version " + result.version
                : what + " error " + result.code + ": " + result.error);
    }
}
