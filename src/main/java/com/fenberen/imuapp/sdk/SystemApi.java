/*
 * Fetches server configuration and announcement data, and decides whether the test environment is
 * used. querySystemProperties requests PropertiesQuery, parses it with JsonPaser and stores the
 * result in MusicApplication; queryAdvs returns raw announcement text; initTestEnvCheck reads the
 * TESTENV meta-data flag from the manifest.
 */
package com.fenberen.imuapp.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.model.SystemProperties;
import com.fenberen.imuapp.utils.HttpRequest;

import java.io.IOException;

import org.json.JSONObject;

public class SystemApi {
    
    /**
     * Query the system properties configuration and store it in the application
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static SystemProperties querySystemProperties() throws IOException, MusicException {
        // Network errors propagate as IOException or MusicException; only parsing and storing are
        // guarded below.
        JSONObject jsonObj = HttpRequest.HttpRequest4JsonObj("PropertiesQuery?","",false);
        SystemProperties systemProperties = null;
        try {
            systemProperties = JsonPaser.parseSystemProperties(jsonObj);
            // parseSystemProperties returns null on failure, and that null is still passed to
            // setProperties.
            MusicApplication.setProperties(systemProperties);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return systemProperties;
    }
    
    /**
     * Report (currently does nothing)
     * 
     * @param aType
     * @param aReportInfo
     * @throws MusicException
     */
    public static void report(String aType, String aReportInfo) throws MusicException {
    }
    
    /**
     * Announce query
     * 
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String queryAdvs() throws IOException, MusicException {
        // Timestamp makes every request string distinct; network status and type are read from
        // MusicApplication at call time.
        return HttpRequest.HttpRequest4String("AnnounceQuery?",
                                              "Timestamp=" + System.currentTimeMillis()
                                              + "&ClientType=1"
                                              + "&ProductType=" + MusicApplication.getProductType()
                                              + "&Network=" + MusicApplication.getNetworkStatus()
                                              + "&NetworkType=" + MusicApplication.getNetworkType()
                                              , false);
    }
    
	/**
	 * A non-null ctx is stored in MusicApplication first; with null the stored context is used,
	 * and the method returns at once if none exists.
	 */
	public static void initTestEnvCheck(Context ctx) {

		Context realCtx = null;
		if(ctx != null) {
			MusicApplication.setContext(ctx);
			realCtx = ctx;
		}
		else {
			if(MusicApplication.getContext() == null) {
				return;
			}
			realCtx = MusicApplication.getContext();
		}
		
		try {
			// -1 means undecided; once it is set to 1 or 0 here, later calls skip the manifest
			// lookup.
			if (MusicApplication.getConnectTestEnvironment() == -1) {
				ApplicationInfo appInfo = realCtx.getPackageManager()
						.getApplicationInfo(realCtx.getPackageName(), PackageManager.GET_META_DATA);
				
				String key = "TESTENV";
				String value 
				= appInfo.metaData.get(key) == null 
				? ""
				: appInfo.metaData.get(key).toString();
				
				// Only the exact text "1" selects the test environment; a missing key or any other
				// value, e.g. "true", gives 0. If the application has no meta-data at all,
				// metaData is null, the exception is printed and the value stays -1.
				if("1".equals(value)) {
					MusicApplication.setConnectTestEnvironment(1);
				}
				else {
					MusicApplication.setConnectTestEnvironment(0);
				}
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return;
		
	}
    
}
