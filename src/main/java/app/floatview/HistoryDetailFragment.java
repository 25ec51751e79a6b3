/*
 * Shows one support-ticket conversation and lets the user post a follow-up with up to four
 * attached images. onViewCreated reads the ticket arguments and calls requestDetail, which sends a
 * signed POST; onDetailResult parses the reply into the shared details map, and renderDetails
 * draws it into answerLayout. Picking images goes through pickImage, onActivityResult and
 * getSelectedPaths, which fill filePaths. onSubmitClick then calls uploadReply, which sends those
 * files as a multipart POST. onUploadResult clears the form and calls requestDetail again, so the
 * conversation is redrawn after each reply. The fields hold the state these callbacks pass to one
 * another, so views and arguments must be set before the first request returns.
 */
package app.floatview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.dordetor.softstarsdk.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailFragment extends Fragment implements MessageDialog.DialogListener {

    public View rootView;
    public String nid;
    public int answerLayoutId;
    public String gameId, status, serviceUrl;
    /**
     * Chooses between the two sets of endpoint URLs in requestDetail and uploadReply, and is read
     * once when the fragment is constructed.
     */
    public boolean useTestServer = AnalyticsApplication.isTestServer();
    /**
     * The local paths of the images picked for the next reply. onActivityResult fills it,
     * uploadReply reads it, and a successful upload sets it to null so the next reply carries no
     * files.
     */
    public ArrayList<String> filePaths;
    /**
     * The number of picked items, counted only in the Android 10 branch of getSelectedPaths;
     * onSubmitClick refuses to send above 4.
     */
    public int selectedCount;
    /**
     * The whole megabytes of the current selection, truncated by integer division in
     * onActivityResult and checked again in onSubmitClick.
     */
    public Long totalSizeMb = 0L;
    public MessageDialog dialog;
    public String serverId;
    /**
     * Maps the message index in the server's "desc" array to that message's Flag, Content and
     * optional ImgUrl values, in server order. onDetailResult fills it and renderDetails reads it.
     */
    public Map<Integer, Map<String, String>> details;
    /**
     * Counts the messages whose Flag is "0" in the last detail response; three or more can hide
     * the reply controls.
     */
    public int askflag;
    /**
     * Is set from the server's "re_pass" value; when true, the reply controls stay available
     * whatever the askflag or status.
     */
    public boolean rePass;

    public TextView dateText, sortNameText, subjectText, fileNameText;
    public ImageButton editButton, cancelButton, accessoryButton, againButton;
    public EditText contentEdit;
    public LinearLayout requestLayout, answerLayout;
    public ScrollView scrollView;

    /**
     * Opens the system picker for images under request code 1, which onActivityResult matches. On
     * API 18 and above, EXTRA_ALLOW_MULTIPLE lets several images come back as ClipData.
     */
    private void pickImage(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        final String extraName;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            extraName = Intent.EXTRA_ALLOW_MULTIPLE;//multiple selection
        } else {
            extraName = Intent.ACTION_GET_CONTENT;
        }
        intent.putExtra(extraName, true);
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "請選擇[相簿]裡的圖片上傳"), 1);
    }

    /**
     * Converts density-independent pixels to raw pixels for the current screen, e.g. 43 dp at
     * density 2.0 gives 86 px. Callers cast the result to int, which truncates it.
     */
    public final float dpToPx(final float dp)
    {
        float density = getActivity().getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Handles only a successful picker result with request code 1. It first keeps at most four
     * paths, then drops the whole selection if its size reaches 5 MB, and finally lists the file
     * names under the form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {

            // The list is rebuilt on each pick, so a new selection replaces the old one instead of
            // adding to it. With more than four items the loop breaks on its first pass, which
            // leaves the list empty and shows the over-limit toast.
            filePaths = new ArrayList<>();
            for (String path : getSelectedPaths(data)) {
                if (getSelectedPaths(data).size() > 4) {
                    fileNameText.setText(null);
                    fileNameText.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    filePaths.add(path);
                }
            }

            // Adds up the file lengths one file at a time and stops at the first point where the
            // running total reaches 5 whole MB.
            totalSizeMb = 0L;
            long totalBytes = 0L;
            for (int i=0; i<filePaths.size(); i++){
                File file = new File(copyPathList(filePaths).get(i));
                totalBytes += file.length();
                // Integer division truncates, e.g. 3,000,000 bytes gives 2 MB and 6,000,000 bytes
                // gives 5 MB. The second file in that example pushes the total to 5 and clears the
                // selection.
                totalSizeMb = totalBytes / 1024 / 1024;
                if (totalSizeMb >= 5) {
                    filePaths = new ArrayList<>();
                    fileNameText.setText(null);
                    fileNameText.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
                    break;
                }

            }

            // A single file shows its bare name, e.g. "1250a.jpg" from "/cache/1250a.jpg", while
            // several files each get a trailing newline. The label stays hidden when the selection
            // ended up empty.
            String fileNames = "";
            for (int i = 0; i < filePaths.size(); i++) {
                if (filePaths.size() == 1) {
                    fileNames = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/")+1);
                } else {
                    fileNames += filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/")+1) + "\n";
                }
            }
            if (!fileNames.equals("")) {
                fileNameText.setVisibility(View.VISIBLE);
                fileNameText.setText(fileNames);
            }
        }
    }

    /**
     * Treats any reply that parses as JSON and has an "auth" key as a success, whatever its value.
     * A missing key or a parse failure throws and ends in the failure toast.
     */
    private void onUploadResult(Exception e, String result){
        try {
            JSONObject res = new JSONObject(result);
            res.getString("auth");
            String desc = res.getString("desc");
            contentEdit.setText("");
            fileNameText.setText(null);
            fileNameText.setVisibility(View.GONE);
            // Setting this to null makes uploadReply skip the file loop, so the images just sent
            // are not attached again.
            filePaths = null;

            dialog = new MessageDialog(getActivity(), "客服回報", desc);
            dialog.listener = this;
            dialog.show();

            // Fetches the conversation again; renderDetails clears answerLayout first, so the new
            // reply shows up without the earlier messages being repeated.
            requestDetail(this.nid);

        } catch (Exception ex) {
            Toast.makeText(getActivity(), "回覆送出失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the reply form, then posts the scroll so that it runs after the layout pass has
     * measured the newly visible form.
     */
    private  void showRequestLayout(final View view){
        this.requestLayout.setVisibility(View.VISIBLE);
        scrollView.post(this::scrollToBottom);
    }

    /**
     * The Exception from the callback is not read here: any result that fails to parse ends in the
     * toast. A response whose "auth" is not 1 is ignored without a message.
     */
    private void onDetailResult(Exception e, String result) {
        /**
         * 取得顯示詳細留言資訊
         * */
        try {
            JSONObject res = new JSONObject(result);
            String auth= res.getString("auth");
            if (Integer.parseInt(auth)==1){
                JSONArray jsonArray = res.getJSONArray("desc");
                // Resets the counter because the map is filled again on every detail response.
                askflag=0;
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    final LinkedHashMap<String, String> detailCollection = new LinkedHashMap<>();
                    String subject, flag, content, createdate, sort, sortname;
                    String strImgUrls = null;

                    if (object.has("Subject")) {
                        subject = object.optString("Subject");
                        // Subject, date and sort name go straight into the header views, so when
                        // several messages carry them, the last one in the array wins.
                        subjectText.setText(subject);
                    }
                    if (object.has("Flag")) {
                        flag = object.optString("Flag");
                        detailCollection.put("Flag", flag);
                        if (flag.equals("0")) {
                            askflag++;
                        }
                    }
                    if (object.has("Content")) {
                        content = object.optString("Content");
                        detailCollection.put("Content", content);
                    }
                    if (object.has("CreateDate")) {
                        createdate = object.optString("CreateDate");
                        dateText.setText(createdate);
                    }
                    if (object.has("Sort")) {
                        sort = object.optString("Sort");
                    }
                    if (object.has("SortName")) {
                        sortname = object.optString("SortName");
                        sortNameText.setText(sortname);
                    }
                    if (object.has("ImgUrl")) {
                        strImgUrls = object.optString("ImgUrl");
                        if (strImgUrls.length() > 0) {
                            // validates that the stored value is a JSON array
                            new JSONArray(strImgUrls);
                            // The JSONArray built just above throws if the value is not an array,
                            // which sends the whole response to the read-failure toast. So only
                            // array text is ever stored for renderDetails to parse.
                            detailCollection.put("ImgUrl", strImgUrls);
                        }
                    }

                    // The key is the array index, so entry i replaces the entry at the same index
                    // from an earlier response.
                    this.details.put(i, detailCollection);
                }

                /**
                 * 判斷是否眷錯誤問題超過三次
                 * */
                rePass = res.getBoolean("re_pass");
                // Without re_pass, a closed ticket (status "1") with three or more user messages
                // gets no controls. Otherwise the four buttons are wired here, which is the only
                // place their listeners are set.
                if (!rePass && this.status.equals("1") && askflag >= 3) {
                    this.editButton.setVisibility(View.GONE);
                    this.requestLayout.setVisibility(View.GONE);
                } else {
                    this.editButton.setOnClickListener(this::showRequestLayout);
                    this.accessoryButton.setOnClickListener(this::pickImage);
                    this.cancelButton.setOnClickListener(this::clearContent);
                    this.againButton.setOnClickListener(this::onSubmitClick);
                }

                // Drawing after the listeners are wired lets renderDetails hide the controls again
                // under its own, broader rule.
                renderDetails(this.details);

            }

        } catch (JSONException ex) {
            Toast.makeText(getActivity(), "讀取失敗，請稍後再試", Toast.LENGTH_LONG).show();
        } catch (Exception ex){
            Toast.makeText(getActivity(), "讀取失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns the MD5 digest of the platform-default bytes of s as 32 lowercase hex characters.
     * "%02X" prints a negative byte such as -1 as "FF". Any exception, e.g. a missing algorithm,
     * yields an empty string.
     */
    public final static String md5(final String s) {
        try {
            //Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            //Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            return hexString.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns a picked Uri into a local file path. A file Uri gives its own path. A content Uri is
     * copied into the external cache directory, so later code can read and upload it as a plain
     * File.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        File finalFile = null;

        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            finalFile = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor returnCursor = contentResolver.query(uri, null, null, null, null);
            // Only the first row is read; the DISPLAY_NAME column supplies the copy's file name.
            if (returnCursor.moveToFirst()) {
                String name =  returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (name != null) {
                    // getName strips any directory parts from the display name, so the copy always
                    // lands directly in the cache directory.
                    name = new File(name).getName();
                }
                InputStream inputStream = null;
                try {
                    // Open an input stream to the original file
                    inputStream = contentResolver.openInputStream(uri);

                    // Create a temporary file
                    File tempFile = new File(context.getExternalCacheDir().getAbsolutePath(),
                            Math.round(1000*(1 + Math.random())) + name); // you can specify a subdirectory and a random name to your liking
                    // The name is a number from 1000 to 2000 put in front of the display name,
                    // e.g. a random 0.25 gives "1250a.jpg". Repeated picks of one image thus
                    // usually get different files, and a null name becomes the text "null".
                    FileOutputStream outputStream = new FileOutputStream(tempFile);
                    // Copy data from input stream to output stream
                    FileUtils.copy(inputStream, outputStream);
                    finalFile = tempFile;

                    // These closes run only when the copy succeeds, because the catch logs the
                    // IOException and goes on.
                    outputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            returnCursor.close();
        }
        return finalFile.getAbsolutePath();
    }

    /**
     * Clears only the typed text; the picked files in filePaths stay selected.
     */
    private void clearContent(final View view){
        this.contentEdit.setText(null);
    }

    /**
     * Checks the stored size and count limits before the content, and sends only when the reply
     * text has at least one character. Each refusal shows its own toast, and nothing is sent.
     */
    private void onSubmitClick(final View view) {
        if (this.totalSizeMb > 5){
            Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
        }
        else if (this.selectedCount > 4){
            Toast.makeText(getActivity(),"選取檔案請勿超過4個",Toast.LENGTH_LONG).show();
        }
        else if (contentEdit.getText().length() >= 1) {
            uploadReply();
        } else {
            Toast.makeText(getActivity(),"請說明您的問題", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the end so the just-shown reply form is in view.
     */
    private void scrollToBottom() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    //Obtain the real path from the URI
    public final List<String> getSelectedPaths(Intent data) {
        // Returns one local path per picked image, or an empty list when more than four were
        // picked on the non-Q branch. The ClipData wrapping below lets single and multiple
        // selections go through the same loop.
        List<String> selectPath = new ArrayList<>();
        // a single picked image comes as the intent's data, without clip data
        if (data.getClipData() == null && data.getData() != null) {
            data.setClipData(ClipData.newRawUri("", data.getData()));
        }
        // Only API level 29 exactly takes this branch, which copies every item through
        // getPathFromUri and ignores the MediaStore DATA column.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
            if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();

                ArrayList<Uri> outputUris = new ArrayList<>();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    Uri uri = mClipData.getItemAt(i).getUri();
                    outputUris.add(Uri.parse(getPathFromUri(getContext(), uri)));
                    selectPath.add(getPathFromUri(getContext(), uri));
                }

                selectedCount = outputUris.size();
            }
        } else {

            // Other API levels first ask MediaStore for the file's DATA column and fall back to
            // copying the content when that gives nothing usable.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();

                ArrayList<Uri> outputUris = new ArrayList<>();
                for (int i = 0; i < mClipData.getItemCount(); i++) {

                    // more than 4 images selected
                    if (mClipData.getItemCount() > 4) {
                        // The count check runs on the first pass, so with more than four items no
                        // item is added and the list comes back empty.
                        Toast.makeText(getActivity(), "選取檔案請勿超過4個",Toast.LENGTH_LONG).show();
                        break;
                    }

                    ClipData.Item item = mClipData.getItemAt(i);
                    Uri uri = item.getUri();
                    outputUris.add(uri);

                    // moveToFirst is not checked, so this step expects the provider to return a
                    // row for each picked Uri.
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String selectedPath = cursor.getString(columnIndex);
                    // no readable DATA path (Android 11 and later): copy the content instead
                    if (selectedPath == null || !new File(selectedPath).canRead()) {
                        selectedPath = getPathFromUri(getContext(), uri);
                    }
                    selectPath.add(selectedPath);

                    cursor.close();
                }
            }
        }

        return selectPath;
    }

    /**
     * Makes a new list holding the same path strings, so get(i) on it returns the same path as
     * filePaths.get(i).
     */
    public final List<String> copyPathList(ArrayList<String> filePaths) {
        return new ArrayList<>(filePaths);
    }

    /**
     * Called back by MessageDialog through the listener set in onUploadResult, so dialog is always
     * the one shown there.
     */
    @Override
    public void onDismiss() {
        dialog.dismiss();
    }

    /**
     * Posts the account fields, a signature and the ticket nid as form fields, then hands the
     * string reply to onDetailResult. It runs at view creation and again after each successful
     * reply.
     */
    public final void requestDetail(final String questionNid) {

        /*
         * 留言版詳細輸入api
         */
        String uid = getUid();
        String strAccid = getAccId();
        String token = getToken();

        // Seconds since the epoch: the integer division drops the milliseconds, e.g. 12,345 ms
        // gives 12. The same value is sent as "timecall" and hashed into the signature.
        long unixTime = System.currentTimeMillis() / 1000L;
        String encodedAccid = URLEncoder.encode(strAccid);
        String strKey = "YOUR_SIGN_KEY";
        // The signature hashes the encoded account id, uid, the key, the timestamp and the token
        // in this fixed order. The server can only match the "sign" field if it joins the same
        // fields in this order.
        String strSource = encodedAccid + uid + strKey + unixTime + token;
        String strMD5 = md5(strSource);
        serviceUrl = "https://api.example/auth_sdk/service_query/";
        if(this.useTestServer){
            serviceUrl = "https://api-test.example/auth_sdk/service_query/";
        }

        Ion.with(requireActivity()).load("POST", serviceUrl).setLogging("HistoryDetailFragment", Log.ERROR)
                .setBodyParameter("AccID", encodedAccid)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(unixTime))
                .setBodyParameter("GameID", gameId )
                .setBodyParameter("sign", strMD5)
                .setBodyParameter("nid", questionNid)
                .asString().setCallback((e, result) -> {
            onDetailResult(e,result);

        });

    }

    /**
     * Draws each message in two passes. The first pass creates the views with computed ids and
     * adds them to answerLayout. The second pass finds them by those ids and sets their icons,
     * colours, text and layout parameters. Entries with Flag "0" are the user's messages, which
     * may carry images; entries with Flag "1" are replies.
     */
    public final void renderDetails(final Map<Integer, Map<String, String>> detailCollection) throws JSONException {
        // the detail is asked for again after each reply: show the conversation once, not appended
        answerLayout.removeAllViews();
        // The drawables are looked up by name in the host package at run time; they give the
        // background icons for user messages and replies.
        int textdetailcontent = getResources().getIdentifier("textdetailcontent", "drawable", getActivity().getPackageName());
        Drawable contentDrawable = getActivity().getResources().getDrawable(textdetailcontent);

        int textdetailreply = getResources().getIdentifier("textdetailreply", "drawable", getActivity().getPackageName());
        Drawable replyDrawable = getActivity().getResources().getDrawable(textdetailreply);


        for (int i=0; i<detailCollection.size(); i++) {
            final LinearLayout linearLayout = new LinearLayout(getActivity());
            final ImageView imageView = new ImageView(getActivity());
            final TextView textView = new TextView(getActivity());
            final View divider = new View(getActivity());
            // In landscape the icon sits beside the text; in portrait it sits above it.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                linearLayout.setOrientation(LinearLayout.VERTICAL);
            }

            // A user message at index i uses ids 4i to 4i+3, e.g. i = 2 uses 8, 9, 10 and 11. The
            // second pass computes the same numbers to find these views again.
            if (detailCollection.get(i).get("Flag").equals("0")) {
                linearLayout.setId(0 + (i * 4));
                imageView.setId(1 + (i * 4));
                textView.setId(2 + (i * 4));
                divider.setId(3 + (i * 4));

                answerLayout.addView(linearLayout);
                linearLayout.addView(imageView);
                linearLayout.addView(textView);

                if (detailCollection.get(i).get("ImgUrl") != null) {
                    String strImgUrls = detailCollection.get(i).get("ImgUrl");
                    JSONArray imgUrlArray = new JSONArray(strImgUrls);
                    // Images come two per row, so (n + 1) / 2 rows are made, e.g. three URLs give
                    // 2 rows. Row j of message i uses ids 100 + 3j + 10i onward, e.g. i = 2, j = 1
                    // gives 123, 124 and 125.
                    for (int j = 0; j < (imgUrlArray.length() + 1)/2; j++) {

                        final LinearLayout bitmapLayout = new LinearLayout(getActivity());
                        bitmapLayout.setOrientation(LinearLayout.VERTICAL);
                        bitmapLayout.setGravity(Gravity.CENTER);
                        final ImageView annexBitmap1 = new ImageView(getActivity());
                        final ImageView annexBitmap2 = new ImageView(getActivity());

                        bitmapLayout.setId(100 + (j * 3) + (i * 10));
                        annexBitmap1.setId(101 + (j * 3) + (i * 10));
                        annexBitmap2.setId(102 + (j * 3) + (i * 10));

                        answerLayout.addView(bitmapLayout);
                        bitmapLayout.addView(annexBitmap1);
                        bitmapLayout.addView(annexBitmap2);
                    }
                }
            } else if (detailCollection.get(i).get("Flag").equals("1")) {
                // Reply views use the same scheme moved up by 1000, e.g. i = 2 gives 1008 to 1011.
                linearLayout.setId(1000 + (i * 4));
                imageView.setId(1001 + (i * 4));
                textView.setId(1002 + (i * 4));
                divider.setId(1003 + (i * 4));

                answerLayout.addView(linearLayout);
                linearLayout.addView(imageView);
                linearLayout.addView(textView);
            } else {
                // A Flag other than "0" or "1" gets no views and no divider in this pass.
                continue;
            }
            answerLayout.addView(divider);

        }

        /**
         * 設定變數 divider的寬度.長度, margin
         */
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) dpToPx(1));
        // All dividers share one params object: 1 dp high, full width, with 10 dp above and below.
        dividerParams.setMargins(0,(int) dpToPx(10), 0, (int) dpToPx(10)); // l, t, r, b

        // The second pass walks the same indexes and relies on the ids set above being found
        // inside answerLayout.
        for (int i=0; i<detailCollection.size(); i++) {

            ImageView imageView = null;
            TextView textView = null;
            View divider = null;

            if (detailCollection.get(i).get("Flag").equals("0")) {
                final LinearLayout linearLayout = answerLayout.findViewById(0 + (i * 4));
                imageView = linearLayout.findViewById(1 + (i * 4));
                imageView.setBackground(contentDrawable); // set image background

                textView = linearLayout.findViewById(2 + (i * 4));
                textView.setTextColor(Color.BLACK);   // set font color
                divider = answerLayout.findViewById(3 + (i * 4));
                if (detailCollection.get(i).get("ImgUrl") != null) {

                    LinearLayout.LayoutParams bitmapLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    bitmapLayoutParam.setMargins(0, (int) dpToPx(0), 0, (int) dpToPx(0)); // l, t, r, b

                    LinearLayout.LayoutParams annexBitmapParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    annexBitmapParam.setMargins((int) dpToPx(0), (int) dpToPx(4), (int) dpToPx(0), (int) dpToPx(4)); // l,t,r,b

                    String strImgUrls = detailCollection.get(i).get("ImgUrl");
                    JSONArray jsonArray = new JSONArray(strImgUrls);

                    String[] bitmapArr = new String[jsonArray.length()];
                    for (int j = 0; j < jsonArray.length(); j++) {
                        bitmapArr[j] = jsonArray.getString(j);
                    }

                    // Row 0 shows URLs 0 and 1, and row 1 shows URLs 2 and 3. Each second slot is
                    // loaded only when that URL exists, e.g. three URLs leave the second image of
                    // row 1 empty.
                    for (int j = 0; j < (jsonArray.length() + 1)/2; j++) {

                        final LinearLayout bitmapLayout = answerLayout.findViewById(100 + (j * 3) + (i * 10));
                        final ImageView annexBitmap1 = bitmapLayout.findViewById(101 + (j * 3) + (i * 10));
                        final ImageView annexBitmap2 = bitmapLayout.findViewById(102 + (j * 3) + (i * 10));

                        bitmapLayout.setLayoutParams(bitmapLayoutParam);
                        annexBitmap1.setLayoutParams(annexBitmapParam);

                        // Picasso loads each URL into the view at a size of 204 × 156 dp;
                        // centerInside keeps the aspect ratio within that box.
                        if (j == 0) {
                            Picasso.get().load(bitmapArr[0]).resize((int)dpToPx(204), (int)dpToPx(156)).centerInside().into(annexBitmap1);
                            if (jsonArray.length() > 1) {
                                Picasso.get().load(bitmapArr[1]).resize((int)dpToPx(204), (int)dpToPx(156)).centerInside().into(annexBitmap2);
                            }
                        } else if (j == 1) {
                            Picasso.get().load(bitmapArr[2]).resize((int)dpToPx(204), (int)dpToPx(156)).centerInside().into(annexBitmap1);
                            if (jsonArray.length() > 3) {
                                Picasso.get().load(bitmapArr[3]).resize((int)dpToPx(204), (int)dpToPx(156)).centerInside().into(annexBitmap2);
                            }
                        }
                    }
                }

            } else if (detailCollection.get(i).get("Flag").equals("1")) {
                final LinearLayout linearLayout = answerLayout.findViewById(1000 + (i * 4));
                imageView = linearLayout.findViewById(1001 + (i * 4));
                imageView.setBackground(replyDrawable);   // set image background
                textView = linearLayout.findViewById(1002 + (i * 4));
                textView.setTextColor(Color.parseColor("#e05f0a"));   // set font color
                divider = answerLayout.findViewById(1003 + (i * 4));
            }

            /**
             * 設定變數 linearlayout_imageview的寬度.長度
             * */
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) dpToPx(43), (int) dpToPx(15));
            /**
             * 設定變數 linearlayout_textview的寬度.長度. 權重比例(最大為1) , 左-上-右-下的邊界距離
             * */
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // The icon is fixed at 43 × 15 dp. The text has weight 1, so in a horizontal row it
            // takes the width left beside the icon, with 8 dp side margins.
            imageParams.gravity = Gravity.CENTER;
            textParams.setMargins((int) dpToPx(8),0, (int) dpToPx(8), 0);
            textParams.gravity = Gravity.CENTER;
            textView.setText(detailCollection.get(i).get("Content"));
            divider.setBackgroundColor(Color.DKGRAY);
            divider.setLayoutParams(dividerParams);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(imageParams);
            textView.setLayoutParams(textParams);
        }

        // Hides the controls when either three or more user messages exist or the status is "1",
        // unless re_pass is set. This is broader than the check in onDetailResult: e.g. status "0"
        // with askflag 3 gets its listeners wired there but loses the controls here.
        if (!rePass && (askflag >= 3 || this.status.equals("1"))) {
            this.editButton.setVisibility(View.GONE);
            this.requestLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Picks the preference key from LoginType: 4 gives "AccID", 7 and 10 add their number as a
     * suffix, and any other value, including a missing one, gives "AccID_0". A missing value
     * returns an empty string.
     */
    public final String getAccId() {
        SharedPreferences shared = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = shared.getInt("LoginType",0);
        String strGetAccId = "AccID_0";
        if(loginType == 4){
            strGetAccId = "AccID";
        }
        else if(loginType == 7){
            strGetAccId = "AccID_7";
        }
        else if(loginType == 10){
            strGetAccId = "AccID_10";
        }
        return shared.getString(strGetAccId, "");
    }

    /**
     * Uses the same LoginType-to-key rule as getAccId, so the token always comes from the same
     * login slot as the account id.
     */
    public final String getToken() {
        SharedPreferences shared = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = shared.getInt("LoginType",0);
        String strGetToken = "Token_0";
        if(loginType == 4){
            strGetToken = "Token";
        }
        else if(loginType == 7){
            strGetToken = "Token_7";
        }
        else if(loginType == 10){
            strGetToken = "Token_10";
        }
        return shared.getString(strGetToken, "");
    }

    /**
     * Uses the same LoginType-to-key rule, so uid, account id and token always come from one login
     * slot.
     */
    public final String getUid() {
        SharedPreferences shared = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = shared.getInt("LoginType",0);
        String strGetUid = "Uid_0";
        if(loginType == 4){
            strGetUid = "Uid";
        }
        else if(loginType == 7){
            strGetUid = "Uid_7";
        }
        else if(loginType == 10){
            strGetUid = "Uid_10";
        }
        return shared.getString(strGetUid, "");
    }

    /**
     * Sends the reply text, any picked images and the same kind of signature as requestDetail as a
     * multipart POST. The ticket nid becomes a path segment of the URL, and onUploadResult handles
     * the string reply.
     */
    public final void uploadReply(){

        String uid = getUid();
        String strAccid = getAccId();
        String token = getToken();

        long unixTime = System.currentTimeMillis() / 1000L;
        String encodedAccid = URLEncoder.encode(strAccid);
        String strKey = "YOUR_SIGN_KEY";
        String strSource = encodedAccid + uid + strKey + unixTime + token;
        String strMD5 = md5(strSource);
        serviceUrl = "https://api.example/auth_sdk/service_new/";
        if(this.useTestServer){
            serviceUrl = "https://api-test.example/auth_sdk/service_new/";
        }

        Builders.Any.B load = Ion.with(getActivity()).load("POST", serviceUrl + this.nid + "/");

        String contentType;
        // Null either before any pick or after a successful upload, and then no file parts are
        // added.
        if (filePaths != null) {
            for (int i = 0; i < filePaths.size(); i++) {
                // The content type comes only from the extension: ".png" and ".jpg" are mapped,
                // and any other path, e.g. "a.jpeg", is sent with an empty type. Every file goes
                // under the same repeated "UploadImg[]" part name.
                if (filePaths.get(i).endsWith(".png")) {
                    contentType = "image/png";
                } else if (filePaths.get(i).endsWith(".jpg")) {
                    contentType = "image/jpeg";
                } else {
                    contentType = "";
                }
                load.setMultipartFile("UploadImg[]", contentType, new File(copyPathList(filePaths).get(i)));
            }
        }

        // ServerID comes from the fragment arguments and Content is the text as typed; the
        // signature does not cover these fields.
        load.setMultipartParameter("AccID", encodedAccid)
                .setMultipartParameter("Uid", uid)
                .setMultipartParameter("Token", token)
                .setMultipartParameter("timecall", String.valueOf(unixTime))
                .setMultipartParameter("GameID", gameId)
                .setMultipartParameter("ServerID", serverId)
                .setMultipartParameter("Content", contentEdit.getText().toString())
                .setMultipartParameter("sign", strMD5)
                .asString().setCallback((e, result) -> onUploadResult(e, result));

    }

    /**
     * Inflates the layout and finds every view by resource names looked up at run time in the host
     * package. It stores the views in fields, which the later callbacks expect to be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getIdentifier returns 0 when a name is missing, so every resource name here must exist
        // in the host app.
        final int layoutId = getResources().getIdentifier("historydetaillayout", "layout", getActivity().getPackageName());
        rootView = inflater.inflate(layoutId, container,false);

        final int showdateId = getResources().getIdentifier("showDate","id", getActivity().getPackageName());
        final int showsortId = getResources().getIdentifier("showSort","id", getActivity().getPackageName());
        final int showsubjectId = getResources().getIdentifier("showSubject","id", getActivity().getPackageName());
        final int showEditContentId = getResources().getIdentifier("showEditContent","id", getActivity().getPackageName());
        final int showRequestContentId = getResources().getIdentifier("showRequestContent","id", getActivity().getPackageName());
        final int scrollViewId = getResources().getIdentifier("scrollView","id", getActivity().getPackageName());
        final int contentId = getResources().getIdentifier("edContent","id", getActivity().getPackageName());
        final int cancelId = getResources().getIdentifier("requestCancel","id", getActivity().getPackageName());
        final int accessoryId = getResources().getIdentifier("requestAccessory","id", getActivity().getPackageName());
        final int againId = getResources().getIdentifier("requestAgain","id", getActivity().getPackageName());
        final int fileNameId = getResources().getIdentifier("fileName","id", getActivity().getPackageName());
        // Kept in a field, unlike the other ids.
        answerLayoutId = getResources().getIdentifier("answerLayout","id", getActivity().getPackageName());


        this.dateText = rootView.findViewById(showdateId);
        this.sortNameText = rootView.findViewById(showsortId);
        this.subjectText = rootView.findViewById(showsubjectId);
        this.editButton = rootView.findViewById(showEditContentId);
        this.requestLayout = rootView.findViewById(showRequestContentId);
        this.contentEdit = rootView.findViewById(contentId);
        this.cancelButton = rootView.findViewById(cancelId);
        this.accessoryButton = rootView.findViewById(accessoryId);
        this.againButton = rootView.findViewById(againId);
        this.answerLayout = rootView.findViewById(answerLayoutId);
        this.fileNameText = rootView.findViewById(fileNameId);
        this.scrollView = rootView.findViewById(scrollViewId);

        return rootView;
    }

    /**
     * Reads the ticket arguments and starts the first detail request; it relies on onCreateView
     * having set the view fields first.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the status bar for the whole activity window, not just this fragment.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The arguments must provide these four keys; status "1" is the value that the
        // control-hiding rules compare against.
        this.gameId = getArguments().getString("GAME_ID");
        this.nid = getArguments().getString("nid");
        this.serverId = getArguments().getString("ServerID");
        this.status = getArguments().getString("status");
        // Must exist before requestDetail, because onDetailResult writes into this map as soon as
        // the response comes back.
        details= new LinkedHashMap<>();

        requestDetail(this.nid);
    }

}
