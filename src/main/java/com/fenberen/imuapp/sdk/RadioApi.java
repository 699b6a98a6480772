package com.fenberen.imuapp.sdk;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.utils.HttpRequest;

import java.io.IOException;

/**
 * 	Radio Api 
 */
public class RadioApi {
    
    /**
     * These are the type codes sent unchanged as Type in queryRadioList. Codes 1 and 4 have no
     * constant here, and PRIVATE is 127 (0x7F), not the next number.
     */
    public static final int RADIOTYPE_PUBLIC = 0x0;          //0 - Radio official 1
    public static final int RADIOTYPE_FAVORATE = 0x2;        //2 - User my favorites (public)
    public static final int RADIOTYPE_HOTTOP = 0x3;          //3 - Radio Hot
    public static final int RADIOTYPE_ALBUM = 0x5;           //5 - Radio Album
    public static final int RADIOTYPE_SINGER = 0x6;          //6 - Radio singers
    public static final int RADIOTYPE_MOOD = 0x7;            //7 - Radio Mood
    public static final int RADIOTYPE_SCENE = 0x8;            //8 - Radio's Scene
    public static final int RADIOTYPE_PRIVATE = 0x7F;         //127 - Private Radio (my favorites is not public)
    /**
     * According to categories obtain Radio list
     * @param aUserId
     * @param aRadioType
     * @param aPageIndex
     * @param aPageSize
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String queryRadioList(int aUserId, int aRadioType, int aPageIndex, int aPageSize) throws IOException, MusicException {
        // Every call returns the raw response string. Parameters are joined without URL encoding,
        // which works only because all of them are ints. ClientType is always 1, and ProductType
        // comes from the application.
        return HttpRequest.HttpRequest4String("auth.do?cmd=queryRadioList&",
                                              "UserId=" + aUserId
                                              + "&Type=" + aRadioType
                                              + "&Page=" + aPageIndex
                                              + "&Pagesize=" + aPageSize
                                              + "&ClientType=1"
                                              + "&ProductType=" + MusicApplication.getProductType()
                                              ,false);
    }
    
    /**
     * According to Radio ID query Radio info
     * @param aUserId
     * @param aRadioId
     * @param aPageIndex
     * @param aPageSize
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String queryRadioInfo(int aUserId, int aRadioId, int aPageIndex, int aPageSize) throws IOException, MusicException {
        // This takes the same paging parameters as queryRadioList but is keyed by RadioId instead
        // of Type.
        return HttpRequest.HttpRequest4String("auth.do?cmd=queryRadioInfo&",
                                              "UserId=" + aUserId
                                              + "&RadioId=" + aRadioId
                                              + "&Page=" + aPageIndex
                                              + "&Pagesize=" + aPageSize
                                              + "&ClientType=1"
                                              + "&ProductType=" + MusicApplication.getProductType()
                                              , false);
    }
    
    /**
     * According to Radio ID query Radio details
     * @param aUserId
     * @param aRadioId
     * @param aPageIndex
     * @param aPageSize
     * @param aReturnLrc
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String queryRadioDetailInfo(int aUserId, int aRadioId, int aPageIndex, int aPageSize, int aReturnLrc) throws IOException, MusicException {
        // This adds ReturnLRC, which is sent as the given int with no range check.
        return HttpRequest.HttpRequest4String("auth.do?cmd=queryRadioDetailInfo&",
                                              "UserId=" + aUserId
                                              + "&RadioId=" + aRadioId
                                              + "&Page=" + aPageIndex
                                              + "&Pagesize=" + aPageSize
                                              + "&ReturnLRC=" + aReturnLrc
                                              + "&ClientType=1"
                                              + "&ProductType=" + MusicApplication.getProductType()
                                              , false);
    }
    
    /**
     * According to Track ID query Track details
     * @param aUserId
     * @param aTrackId
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String queryTrackInfo(int aUserId, int aTrackId) throws IOException, MusicException {
        // There is no paging here; the track id alone identifies the request.
        return HttpRequest.HttpRequest4String("auth.do?cmd=queryTrackInfo&",
                                              "UserId=" + aUserId
                                              + "&TrackId=" + aTrackId
                                              + "&ClientType=1"
                                              + "&ProductType=" + MusicApplication.getProductType()
                                              , false);
    }
}
