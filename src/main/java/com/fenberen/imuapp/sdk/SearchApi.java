/*
 * Builds query strings for the music search, NLP search and hot-word services and sends each
 * through HttpRequest.HttpRequest4String, returning the raw response text without parsing it.
 * Every request carries RT, the current time in milliseconds, together with DigitalSign, UN,
 * srcSysID, ClientType=1 and the product type from MusicApplication. The JSONP flag only decides
 * whether a Callback parameter is added. Keyword suggestions come instead from the bundled
 * keyword.txt resource, read on first use into a static KeywordList that queryKeyword and
 * getKeywordToArray share.
 */
package com.fenberen.imuapp.sdk;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.model.Keyword;
import com.fenberen.imuapp.model.KeywordList;
import com.fenberen.imuapp.utils.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Search Api
 *
 */
public class SearchApi {
    
    /**
     * Null until the first queryKeyword call builds it; only that method assigns it, so every
     * later lookup reuses the same list.
     */
    private static KeywordList kwList;
    
    /**
     * musicWI search 
     * @param aKeyword
     * @param aType
     * @param aPageIndex
     * @param aPageSize
     * @param aReturnLrc
     * @param aNlp
     * @param aToken
     * @param aCallback
     * @param aUseJsonP
     * @param aUserName
     * @param aSrcSysId
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String queryMusicWI(String aKeyword, int aType, int aPageIndex, int aPageSize, int aReturnLrc, String aNlp, String aToken, String aCallback, boolean aUseJsonP, String aUserName, String aSrcSysId) throws IOException, MusicException {
        // RT is taken fresh on each call, so two calls with the same arguments still send
        // different query strings.
        long aResultToken = System.currentTimeMillis();
        // The two branches are identical except that the JSONP one inserts Callback right after
        // DigitalSign. Only the keyword is URL-encoded, with the single-argument URLEncoder.encode
        // and so the platform default charset; aNlp, aToken, aCallback, aUserName and aSrcSysId go
        // in as given, and a null one becomes the text null. A null keyword makes
        // URLEncoder.encode throw NullPointerException before any request is sent.
        return HttpRequest.HttpRequest4String("search.do?cmd=QueryMusicWI&",
                                              aUseJsonP?("Type=" + aType
                                                        +"&Keyword=" + URLEncoder.encode(aKeyword)
                                                        +"&PageIndex=" + aPageIndex
                                                        +"&PageSize=" + aPageSize
                                                        +"&ReturnLRC=" + aReturnLrc
                                                        +"&Nlp=" + aNlp
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&Callback=" + aCallback
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ):("Type=" + aType
                                                        +"&Keyword=" + URLEncoder.encode(aKeyword)
                                                        +"&PageIndex=" + aPageIndex
                                                        +"&PageSize=" + aPageSize
                                                        +"&ReturnLRC=" + aReturnLrc
                                                        +"&Nlp=" + aNlp
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ),false);
    }
    
    /**
     * musicNlp search
     * @param aKeyword
     * @param aPageIndex
     * @param aPageSize
     * @param aReturnLrc
     * @param aToken
     * @param aCallback
     * @param aUseJsonP
     * @param aUserName
     * @param aSrcSysId
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String queryMusicNlp(String aKeyword, int aPageIndex, int aPageSize, int aReturnLrc, String aToken, String aCallback, boolean aUseJsonP, String aUserName, String aSrcSysId) throws IOException, MusicException {
        // Sent as RT, taken fresh on each call as in queryMusicWI.
        long aResultToken = System.currentTimeMillis();
        // Same parameters as queryMusicWI minus Type and Nlp. String arguments other than Keyword
        // must already be query-safe, since an '&' inside one of them starts a new parameter,
        // while a keyword with spaces or '&' arrives intact after encoding.
        return HttpRequest.HttpRequest4String("search.do?cmd=QueryMusicNlp&",
                                              aUseJsonP?("Keyword=" + URLEncoder.encode(aKeyword)
                                                        +"&PageIndex=" + aPageIndex
                                                        +"&PageSize=" + aPageSize
                                                        +"&ReturnLRC=" + aReturnLrc
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&Callback=" + aCallback
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ):("Keyword=" + URLEncoder.encode(aKeyword)
                                                        +"&PageIndex=" + aPageIndex
                                                        +"&PageSize=" + aPageSize
                                                        +"&ReturnLRC=" + aReturnLrc
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ),false);
    }
    
    /**
     * RandomHotWordsQy
     * @param aReturnCount
     * @param aToken
     * @param aCallback
     * @param aUseJsonP
     * @param aUserName
     * @param aSrcSysId
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String randomHotWordsQuery(int aReturnCount, String aToken, String aCallback, boolean aUseJsonP, String aUserName, String aSrcSysId) throws IOException, MusicException {
        // RT again comes from the clock at call time.
        long aResultToken = System.currentTimeMillis();
        // There is no keyword here, so nothing is URL-encoded; the count is sent as returnCount,
        // with a lower-case name unlike the PageIndex-style names of the search calls.
        return HttpRequest.HttpRequest4String("search.do?cmd=RandomHotWordsQuery&",
                                              aUseJsonP?("returnCount=" + aReturnCount
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&Callback=" + aCallback
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ):("returnCount=" + aReturnCount
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ),false);
    }

    /**
     * HotWordsQy
     * @param aKeyword
     * @param aQueryType
     * @param aReturnCount
     * @param aToken
     * @param aCallback
     * @param aUseJsonP
     * @param aUserName
     * @param aSrcSysId
     * @return
     * @throws IOException
     * @throws MusicException
     */
    public static String hotWordsQuery(String aKeyword, int aQueryType, int aReturnCount, String aToken, String aCallback, boolean aUseJsonP, String aUserName, String aSrcSysId) throws IOException, MusicException {
        // Fresh RT for this request as well.
        long aResultToken = System.currentTimeMillis();
        // Goes to hotWords.do rather than search.do; Keyword is encoded, queryType and returnCount
        // are sent as plain integers, and the JSONP branch again differs only by Callback.
        return HttpRequest.HttpRequest4String("hotWords.do?cmd=HotWordsQuery&",
                                              aUseJsonP?("Keyword=" + URLEncoder.encode(aKeyword)
                                                        +"&queryType=" + aQueryType
                                                        +"&returnCount=" + aReturnCount
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&Callback=" + aCallback
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ):("Keyword=" + URLEncoder.encode(aKeyword)
                                                        +"&queryType=" + aQueryType
                                                        +"&returnCount=" + aReturnCount
                                                        +"&RT=" + aResultToken
                                                        +"&DigitalSign=" + aToken
                                                        +"&UN=" + aUserName
                                                        +"&srcSysID=" + aSrcSysId
                                                        +"&ClientType=1"
                                                        +"&ProductType=" + MusicApplication.getProductType()
                                                        ),false);
    }
    
    /**
     * According to query word database lookup Prompt
     * @param aInput
     * @return
     */
    public static ArrayList<Keyword> queryKeyword(String aInput) {
        // The first call opens keyword.txt from the class path through this class's loader and
        // passes the stream to the KeywordList constructor; later calls go straight to the lookup.
        if(kwList == null) {
            InputStream inputStream = SearchApi.class.getClassLoader().getResourceAsStream("keyword.txt");
            kwList = new KeywordList(inputStream);
        }
        // Matching is left entirely to KeywordList; this method adds no filtering or ordering of
        // its own.
        return kwList.queryKeyword(aInput);
    }
    
    /**
     * Returns the display names of the suggestions for aKeyword, in the order queryKeyword returns
     * them, e.g. two matches give a two-element array.
     */
    public static String[] getKeywordToArray(String aKeyword) {
        List<String> names = new ArrayList<String>();
        ArrayList<Keyword> keywords = queryKeyword(aKeyword);
        for(Keyword kw : keywords) {
            names.add(kw.getDisplayName());
        }
        // The array is sized to the match count, which equals the number of names collected, so
        // toArray fills it exactly instead of allocating another.
        return names.toArray(new String[keywords.size()]);
    }
}
