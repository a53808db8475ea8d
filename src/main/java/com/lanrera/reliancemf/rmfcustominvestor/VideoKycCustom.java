/*
 * Bridges video KYC for web pages under the feature name "getVideoKyc". getVideoKyc starts an
 * external KYC app by package name with the request token, or opens its store page when the app is
 * not installed. checkAppIsPresentOrNot reports whether that app is installed, and both methods
 * rely on isPackageInstalled. getKycCallBack returns the outcome that NewUserSuccessActivity or
 * NewUserFailureActivity stored on the application, then clears it. getChatStartJSON assembles a
 * nested chat-start JSON object from string arguments.
 */
package com.lanrera.reliancemf.rmfcustominvestor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.quadaza.mowbly.android.feature.Argument;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.feature.Method;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.lanrera.reliancemf.app.InvestorAppAppliaction;
import com.lanrera.reliancemf.rmfcustominvestor.model.KycBucket;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoKycCustom extends BaseFeature {


    public static final String NAME = "getVideoKyc";

    public VideoKycCustom() {
        super(NAME);
    }


    @Method(args = @Argument(name="RequestTokenResult", type=String.class), async = true, callback = true)
    public void getVideoKyc(String reqToken, String callback) {
        try {
                //Check karvy app is present
                if (isPackageInstalled("com.karvyservices.krisp", ((FeatureBinder) binder).getActivity().getPackageManager())) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // The external activity starts in its own task, and that task's existing
                    // activities are cleared first.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // An explicit component ensures only that one registration activity can
                    // receive the intent.
                    intent.setComponent(new ComponentName("com.karvyservices.krisp", "com.karvyservices.krisp.Kyc_Registration"));
                    // The request token is handed over under the extra name "key".
                    intent.putExtra("key", reqToken);
                    ((FeatureBinder) binder).getActivity().startActivity(intent);
                } else {
                        // If no activity can handle the store link, startActivity throws. The user
                        // then sees a toast and nothing is sent back.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.karvyservices.krisp&hl=en"));
                            ((FeatureBinder) binder).getActivity().startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(((FeatureBinder) binder).getActivity(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                }

        } catch (Exception e) {
            // Other failures are only printed, and none of the paths in this method invoke the
            // callback.
            e.printStackTrace();
        }

    }

    @Method(async = true, callback = true)
    public void checkAppIsPresentOrNot(String callback){

        try{
            // check karvy app is present
            if (isPackageInstalled("com.karvyservices.krisp", ((FeatureBinder) binder).getActivity().getPackageManager())) {
                // Both outcomes reply with code 1 and differ only in the result text, "found" or
                // "not found". An exception produces no reply at all.
                final Response response = new Response();
                response.setCode(1);
                response.setResult("found");
                ((FeatureBinder) binder).onAsyncMethodResult(callback, response, getCallingPageName(), true);
            }
            else
            {
                final Response response = new Response();
                response.setCode(1);
                response.setResult("not found");
                ((FeatureBinder) binder).onAsyncMethodResult(callback, response, getCallingPageName(), true);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is the signal for false.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Method(args = @Argument(name="text", type=String.class), async = true, callback = true)
    private JSONObject getChatStartJSON(String vData, String odData, String vSsUserPan, String vSsEarnPercent, String vSsOnlineAmount, String vSsTotalAmountDueDisplay, String vEzBankId, String vEzBankName)
    {
        final JSONObject chatStart=new JSONObject();
        try {

            final JSONObject Payload=new JSONObject();
            Payload.put("username",vSsUserPan);
            Payload.put("Amount",vSsTotalAmountDueDisplay);
            Payload.put("BankId", vEzBankId);
            Payload.put("BankName", vEzBankName);

            final JSONObject AddlPayload=new JSONObject();
            AddlPayload.put("MessageID",vData);
            final JSONObject DataInput=new JSONObject();
            DataInput.put("CustomerName",vSsUserPan);
            DataInput.put("SSRegisteredAmt",vSsOnlineAmount);
            DataInput.put("EarnedPercentage", vSsEarnPercent);

            chatStart.put("Payload",Payload);
            chatStart.put("AddlPayload",AddlPayload);
            chatStart.put("DataInput",DataInput);
        }
        catch (JSONException e)
        {
            // On a JSON error, the partly filled object built so far is still returned.
            e.printStackTrace();
        }
        return chatStart;
    }


    @Method(async = true, callback = true)
    public void getKycCallBack(String callback) {
        KycBucket kycbucketobj =  InvestorAppAppliaction.getInstance().getKycBucket();
        String result = null;

        // With no outcome stored the result stays null; a pending push is left for getCTAlink.
        if(kycbucketobj != null){
            try {

                JSONObject jsonObject = new JSONObject();
                // A success bucket has no reason, so put drops that key. For example, bucket ID
                // "B1" yields {"status":"success","bucketid":"B1"}.
                jsonObject.put("reason", InvestorAppAppliaction.getInstance().getKycBucket().getReason());
                jsonObject.put("status", InvestorAppAppliaction.getInstance().getKycBucket().getKycStsus());
                jsonObject.put("bucketid", InvestorAppAppliaction.getInstance().getKycBucket().getBucketId());

                result = jsonObject.toString();
                // Cleared only after the JSON has been built, so each stored outcome is reported
                // once.
                InvestorAppAppliaction.getInstance().setKycBucket(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final Response response = new Response();
        response.setCode(1);
        // Code is 1 even when the result is null.
        response.setResult(result);
        ((FeatureBinder) binder).onAsyncMethodResult(callback, response, getCallingPageName(), true);
    }
}
