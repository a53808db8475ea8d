package com.lanrera.reliancemf.rmfcustominvestor.util;

import com.lanrera.reliancemf.rmfcustominvestor.model.AdobeDeepLinkParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers that turn the query string of a deep link into an AdobeDeepLinkParameter.
 */
public class AdobeUtils {

    /**
     * This method is used to parse the query of an adobe deep link into AdobeDeepLinkParameter class
     * AdobeDeepLinkParameter contains all the adobe parameter :
     * rcid
     * adgr
     * kwd
     * rmf_campaign
     * rmf_medium
     * rmf_source
     * rowname
     * Amfi_Code
     * RiskCategory
     *
     * @param queryParameter query string of the deep link
     * @param type           : type of deep link, "fundandperformance" or "nfo"
     * @return the parsed parameters, or null for any other type or on a parse error
     */
    public static AdobeDeepLinkParameter getAdobeDeepLinkParameter(String queryParameter, String type) {
        AdobeDeepLinkParameter deepLinkParameter = null;
        try {
            if (type != null && type.trim().length() > 0) {
                if (type.equalsIgnoreCase("fundandperformance")) {
                    // A null or empty query, or a pair without '=', makes splitQuery throw; the
                    // catch below turns that into a null result.
                    Map<String, String> map = splitQuery(queryParameter);
                    deepLinkParameter = new AdobeDeepLinkParameter();
                    deepLinkParameter.setRcid(map.get(Constants.ADOBE_RCID));
                    deepLinkParameter.setAdgr(map.get(Constants.ADOBE_ADGR));
                    deepLinkParameter.setKwd(map.get(Constants.ADOBE_KWD));
                    deepLinkParameter.setRmf_campaign(map.get(Constants.ADOBE_RMF_CAMPAIGN));
                    deepLinkParameter.setRmf_medium(map.get(Constants.ADOBE_RMF_MEDIUM));
                    deepLinkParameter.setRmf_source(map.get(Constants.ADOBE_RMF_SOURCE));
                    deepLinkParameter.setRowname(map.get(Constants.ADOBE_ROWNAME));
                    deepLinkParameter.setAmfi_Code(map.get(Constants.ADOBE_AMFI_CODE));
                    deepLinkParameter.setRiskCategory(map.get(Constants.ADOBE_RISKCATEGORY));
                } else if (type.equalsIgnoreCase("nfo")) {
                    // The nfo form copies only the six campaign keys, so rowname, Amfi_Code and
                    // riskCategory stay null.
                    Map<String, String> map = splitQuery(queryParameter);
                    deepLinkParameter = new AdobeDeepLinkParameter();
                    deepLinkParameter.setRcid(map.get(Constants.ADOBE_RCID));
                    deepLinkParameter.setAdgr(map.get(Constants.ADOBE_ADGR));
                    deepLinkParameter.setKwd(map.get(Constants.ADOBE_KWD));
                    deepLinkParameter.setRmf_campaign(map.get(Constants.ADOBE_RMF_CAMPAIGN));
                    deepLinkParameter.setRmf_medium(map.get(Constants.ADOBE_RMF_MEDIUM));
                    deepLinkParameter.setRmf_source(map.get(Constants.ADOBE_RMF_SOURCE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deepLinkParameter;
    }

    /**
     * Splits on '&', then on the first '=' of each pair, and URL-decodes both sides as UTF-8.
     * Example: "kwd=mutual+fund&a=x%3Dy" gives {kwd=mutual fund, a=x=y}. A repeated key keeps its
     * first position but takes the last value. A pair without '=' makes indexOf return -1, so
     * substring throws.
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }
}
