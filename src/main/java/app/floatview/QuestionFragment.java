/*
 * Customer-service question form: the user picks a category, writes a subject and body, optionally
 * attaches up to four images totalling at most 5 MB, and sends everything as a multipart POST.
 * Picked images arrive in onActivityResult, which turns their URIs into readable file paths via
 * getSelectedPaths and getFilePathFromUri, then validates count and size into selectPathList,
 * fileCounts and fileSize. onSendClicked re-checks those fields and the subject, obtains storage
 * permission, and only then calls submitQuestion. That method reads login credentials from shared
 * preferences, signs them with MD5 and posts the form, and the reply is shown in a MessageDialog.
 */
package app.floatview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.permissionx.guolindev.PermissionX;
import com.dordetor.softstarsdk.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the MessageDialog listener, so dismissing the result dialog comes back to
 * onDismiss.
 */
public class QuestionFragment extends Fragment implements MessageDialog.DialogListener {
    public Button annexButton, clearButton, sendButton;
    public Spinner questionspinner;
    public EditText edTitle, edContent;
    public TextView showFilename;
    public MessageDialog messageDialog;
    public ScrollView scroll;

    /**
     * Filled in onViewCreated and by the spinner callback, then sent as form fields; sortcategory
     * is set only from the spinner's selection callback.
     */
    public String sdkversion;
    public String sortcategory;
    public String gameid;
    public String ServerID;

    /**
     * Read once when the fragment is constructed; chooses the test or production endpoint in
     * submitQuestion.
     */
    public boolean isTestServer = AnalyticsApplication.isTestServer();

    /**
     * Paths of the accepted attachments. Null until images are picked, and null again after a
     * successful send or a clear; submitQuestion then sends no files.
     */
    public ArrayList<String> selectPathList;
    /**
     * Compared against 5 MB, that is 5,242,880 bytes, both after picking and at send time.
     */
    public Long fileSize = 0L;  //原始數據為0//要選取的照片檔案大小(bytes)
    /**
     * Set from the picked item count in getSelectedPaths even when more than four are picked, so
     * onSendClicked can still block the send.
     */
    public int fileCounts;     //總共選了幾個照片檔案

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name at runtime, so these exact names must exist in
        // the host app's package; getIdentifier returns 0 for a missing name.
        View fragmentView = inflater.inflate(getResources().getIdentifier("questionlayout", "layout", requireActivity().getPackageName()), container, false);
        int questionspinnerId = getResources().getIdentifier("questionspinner", "id", getActivity().getPackageName());
        int edTitleId = getResources().getIdentifier("edTitle", "id", getActivity().getPackageName());
        int edContentId = getResources().getIdentifier("edContent", "id", getActivity().getPackageName());
        int annexId = getResources().getIdentifier("annex", "id", getActivity().getPackageName());
        int clearContentId = getResources().getIdentifier("clearContent", "id", getActivity().getPackageName());
        int sendQuestionId = getResources().getIdentifier("sendQuestion", "id", getActivity().getPackageName());
        int showFilenameId = getResources().getIdentifier("showFilename", "id", getActivity().getPackageName());
        int scrollId = getResources().getIdentifier("scroll", "id", getActivity().getPackageName());

        questionspinner = fragmentView.findViewById(questionspinnerId);
        edTitle = fragmentView.findViewById(edTitleId);
        edContent = fragmentView.findViewById(edContentId);
        annexButton = fragmentView.findViewById(annexId);
        clearButton = fragmentView.findViewById(clearContentId);
        sendButton = fragmentView.findViewById(sendQuestionId);
        showFilename = fragmentView.findViewById(showFilenameId);
        scroll = fragmentView.findViewById(scrollId);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fullscreen flag applies to the whole host activity window, not only to this
        // fragment's view.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The spinner position, not the label, is sent as Sort, so reordering this array changes
        // what the server receives; for example, "BUG" at index 5 is sent as "5".
        String[] questionItems = {"其他", "儲值", "活動獎勵", "帳號相關", "遊戲問題", "BUG", "檢舉"};
        // Both arguments must be supplied by whoever creates the fragment, because getArguments()
        // is dereferenced directly.
        gameid = getArguments().getString("GAME_ID");
        ServerID = getArguments().getString("server_id");
        SharedPreferences pref = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Version is expected as prefix:number_suffix with a ":" before any "_"; for example
        // "sdk:1.2.3_release" splits on "_" to "sdk:1.2.3" and then on ":" to "1.2.3".
        sdkversion = pref.getString("Version", "");
        sdkversion = sdkversion.split("_")[0];
        sdkversion = sdkversion.split(":")[1];

        // The same layout, named questionspinner, serves for both the closed item and the dropdown
        // rows.
        int itemLayoutId = getResources().getIdentifier("questionspinner", "layout", getActivity().getPackageName());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), itemLayoutId, questionItems);
        adapter.setDropDownViewResource(itemLayoutId);//設置內容
        questionspinner.setAdapter(adapter);
        questionspinner.setSelection(0);  //紀錄遊戲問題位置
        questionspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override//從Spinner中選擇項目的時候
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                questionspinner.setSelection(position);
                sortcategory = String.valueOf(position);
            }
            @Override//當選擇的項目不見的時候
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        clearButton.setOnClickListener(this::onClearClicked);  //直接清空欄位
        sendButton.setOnClickListener(this::onSendClicked);   //送出
        annexButton.setOnClickListener(this::openImagePicker);

    }

    /**
     * Opens a chooser over ACTION_PICK for images with request code 1, which onActivityResult
     * checks for.
     */
    private void openImagePicker(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");

        // EXTRA_ALLOW_MULTIPLE is only available from API 18, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);  // 允許選取多個檔案
        }
        else {
            intent.putExtra(Intent.ACTION_GET_CONTENT, true);

        }
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "請選擇[相簿]裡的圖片上傳"), 1);

    }

    /**
     * Validates in a fixed order (size, then count, then subject), and each failure returns
     * without sending. The first two checks also drop the current selection, so the user must pick
     * again.
     */
    private void onSendClicked(View view) {
        String title = edTitle.getText().toString();

        // fileSize and fileCounts still hold values from the last pick, so a rejected selection is
        // caught here too, even though onActivityResult already warned about it.
        if (fileSize > 5L * 1024 * 1024) {
            showFilename.setText(null);
            showFilename.setVisibility(View.GONE);
            if (selectPathList != null) {
                selectPathList.clear();
            }
            Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
        } else if (fileCounts > 4) {
            showFilename.setText(null);
            showFilename.setVisibility(View.GONE);
            if (selectPathList != null) {
                selectPathList.clear();
            }
            Toast.makeText(getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
        } else if (title.matches("")) {//如果主旨空白
            Toast.makeText(getActivity(), "主旨不得為空", Toast.LENGTH_LONG).show();
        } else {
            // From Android 10 up, PermissionX asks for read access with explanation and
            // go-to-settings dialogs. submitQuestion then runs from onPermissionResult, and only
            // when everything is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PermissionX.init(QuestionFragment.this)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)

                        .onExplainRequestReason((scope, deniedList, beforeRequest) -> scope.showRequestReasonDialog(deniedList,
                                "您必須通過此權限,才能提交照片,並送出您的問題給客服人員。", "確定"))

                        .onForwardToSettings((scope, deniedList) ->
                                scope.showForwardToSettingsDialog(deniedList, "您已拒絕過此權限申請,需要到手機設定中手動開啟權限。", "確定"))
                        .request(this::onPermissionResult);
            } else {

                // Below Android 10, both storage permissions are checked. When either is missing,
                // a request dialog is shown and nothing in this class resumes the send afterwards,
                // so the user must tap send again after granting.
                boolean permission = false;

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    int checkPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int checkRead = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

                    if ((checkPermission != PackageManager.PERMISSION_GRANTED) || (checkRead != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                1
                        );
                    } else {
                        permission = true;
                    }

                } else {
                    int checkPermission = ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if ((checkPermission != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(requireActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                1
                        );
                    } else {
                        permission = true;
                    }
                }

                if (permission) { //true 代表已有授權
                    submitQuestion();

                } else { //false 代表尚未授權，執行過讀寫授權彈出視窗
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled; a cancelled chooser leaves the previous selection and
        // counters as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {//走到此function，requestCode必等於1
            // Each pick replaces the previous selection rather than adding to it.
            selectPathList = new ArrayList<>();

            // getSelectedPaths also sets fileCounts and, for content URIs, copies the files into
            // the app's external cache.
            List<String> selectList = getSelectedPaths(data);

            for (String element : selectList) {
                // The count test does not depend on element, so either every path is kept (four or
                // fewer) or none is. With five picks, the first iteration already breaks and
                // selectPathList stays empty.
                if (getSelectedPaths(data).size() <= 4) {   //允許選取的張數，底圖片

                    selectPathList.add(element);

                } else {
                    fileCounts = getSelectedPaths(data).size();
                    showFilename.setText(null);
                    showFilename.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
                    break;//選圖超過4個立即中斷迴圈for
                }
            }

            // Sums file lengths in order. As soon as the running total passes 5,242,880 bytes the
            // whole selection is dropped, not just the overflowing file, and fileSize keeps the
            // over-limit total so onSendClicked blocks the send too; for example, 3 MB + 3 MB
            // leaves 6,291,456.
            fileSize = 0L;
            int i = 0;
            while (i < selectPathList.size()) {

                // File.length() returns 0 for a file that does not exist, so such a path adds
                // nothing to the total.
                File selectFile = new File(copyPathList(selectPathList).get(i));
                fileSize += selectFile.length();

                if (fileSize <= 5L * 1024 * 1024) {   //允許選取大小，底圖片
                    //可循序content多筆檔案
                } else {
                    selectPathList = new ArrayList<>();
                    showFilename.setText(null);
                    showFilename.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();

                    break;
                }
                i++;
            }

            // The label uses the part after the last "/" of each path: a single file shows just
            // its name, while several are each followed by a newline, e.g. "a.jpg\nb.png\n".
            String fileNames = "";
            for (int i2 = 0; i2 < selectPathList.size(); i2++) {
                if (selectPathList.size() == 1) {
                    fileNames = selectPathList.get(i2).substring(selectPathList.get(i2).lastIndexOf("/") + 1);
                } else {
                    fileNames += selectPathList.get(i2).substring(selectPathList.get(i2).lastIndexOf("/") + 1) + "\n";
                }
            }

            // An empty selection leaves the label as it was, which the rejection branches above
            // have already hidden.
            if (!fileNames.equals("")) {
                showFilename.setVisibility(View.VISIBLE);
                showFilename.setText(fileNames);
            }
        }
    }

    /**
     * Reached only after the permission checks in onSendClicked have passed. It queues the POST
     * and returns at once; the reply arrives in showResponseDialog.
     */
    public final void submitQuestion() {
        SharedPreferences loginPref = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // LoginType picks which stored credential set to use: 4 reads the unsuffixed keys, 7 and
        // 10 read the keys with that suffix, and any other value, including the default 0 when
        // nothing is stored, reads the "_0" keys. The same choice is repeated below for AccID and
        // Token.
        int LastLoginType = loginPref.getInt("LoginType",0);
        String Uid = "";
        if(LastLoginType == 4){
            Uid = loginPref.getString("Uid","");
        }else if(LastLoginType == 7){
            Uid = loginPref.getString("Uid_7","");
        }else if(LastLoginType == 10){
            Uid = loginPref.getString("Uid_10","");
        }else{
            Uid = loginPref.getString("Uid_0","");
        }

        SharedPreferences accPref = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int LastAccType = accPref.getInt("LoginType",0);
        String AccID= "";
        if(LastAccType == 4){
            AccID = accPref.getString("AccID","");
        }else if(LastAccType == 7){
            AccID = accPref.getString("AccID_7","");
        }else if(LastAccType == 10){
            AccID = accPref.getString("AccID_10","");
        }else{
            AccID = accPref.getString("AccID_0","");
        }

        SharedPreferences tokenPref = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int LastTokenType = tokenPref.getInt("LoginType",0);
        String Token = "";
        if(LastTokenType == 4){
            Token = tokenPref.getString("Token","");
        }else if(LastTokenType == 7){
            Token = tokenPref.getString("Token_7","");
        }else if(LastTokenType == 10){
            Token = tokenPref.getString("Token_10","");
        }else{
            Token = tokenPref.getString("Token_0","");
        }

        // Unix time in seconds, sent as timecall and also part of the signed string, so both carry
        // the same value.
        long timecall = System.currentTimeMillis() / 1000L;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String phone = "";
        // Avoids repeating the maker when the model name already starts with it; for example,
        // maker "abc" and model "X1" give "Abc X1".
        if (model.startsWith(manufacturer)) {
            phone = capitalize(model);
        } else {
            phone = capitalize(manufacturer) + " " + model;
        }
        // Only phone and AccID are URL-encoded, and AccID is encoded before it enters the signed
        // string, so the signature covers the encoded form.
        phone = URLEncoder.encode(phone);
        AccID = URLEncoder.encode(AccID);
        String secretKey = "YOUR_SIGN_KEY";
        // The signed string is AccID + Uid + key + timecall + Token with no separators; reordering
        // the parts changes the signature.
        String s = AccID + Uid + secretKey + timecall + Token;

        String strMD5 = "";
        try {
            // The MD5 digest is rendered as 32 lowercase hex characters; any exception leaves sign
            // empty and the request is still sent.
            MessageDigest mdInst = MessageDigest.getInstance("md5");
            mdInst.update(s.getBytes());
            byte[] md = mdInst.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md) {
                sb.append(String.format("%02X", b));
            }
            strMD5 = sb.toString();
            strMD5 = strMD5.toLowerCase();

        } catch (Exception e) {
            strMD5 = "";
        }
        String api_url;
        if (isTestServer) {
            api_url = "https://mmm-ts.gameservice.example/auth_sdk/service_new/-1/";
        } else {
            api_url = "https://mmm.gameservice.example/auth_sdk/service_new/-1/";
        }

        // The Ion builder collects the attachments first, then the text fields, and nothing is
        // sent until asString is called.
        Builders.Any.B questionbuilder = Ion.with(requireActivity()).load("POST", api_url);

        if (selectPathList != null) {
            for (int i = 0; i < selectPathList.size(); i++) {
                String contentType;
                // The content type comes from the extension only: .png and .jpg are recognised, so
                // a .jpeg or .webp file goes with an empty type.
                if (selectPathList.get(i).endsWith(".png")) {
                    contentType = "image/png";
                } else if (selectPathList.get(i).endsWith(".jpg")) {
                    contentType = "image/jpeg";
                } else {
                    contentType = "";
                }
                // Every file goes under the same field name, UploadImg[], in selection order.
                questionbuilder.setMultipartFile("UploadImg[]", contentType, new File(copyPathList(selectPathList).get(i)));
            }
        }

        questionbuilder.setLogging("sendPostData", Log.ERROR)
                .setMultipartParameter("AccID" ,AccID)
                .setMultipartParameter("Uid" ,Uid)
                .setMultipartParameter("Token",Token)
                .setMultipartParameter("timecall", String.valueOf(timecall))
                .setMultipartParameter("GameID", gameid )
                .setMultipartParameter("ServerID", ServerID )
                .setMultipartParameter("PhoneModel", phone )
                .setMultipartParameter("SdkNo",sdkversion)
                .setMultipartParameter("Subject", edTitle.getText().toString())
                .setMultipartParameter("Content", edContent.getText().toString())
                .setMultipartParameter("sign", strMD5)
                .setMultipartParameter("Sort",sortcategory)
                .asString().setCallback(this::showResponseDialog);
    }


    /**
     * Parses the JSON reply. When both auth and desc are present, whatever auth's value, the form
     * is emptied and desc is shown. A network error (result null), non-JSON text or a missing key
     * ends in the failure toast and keeps the form intact.
     */
    private void showResponseDialog(Exception e, String result) {
        try {
            JSONObject object = new JSONObject(result);
            String auth = object.getString("auth");
            String desc = object.getString("desc");
            edTitle.setText("");
            edContent.setText("");
            showFilename.setText(null);
            showFilename.setVisibility(View.GONE);
            selectPathList = null;

            // The fragment becomes the dialog's listener so onDismiss can close it.
            messageDialog = new MessageDialog(getActivity(), "客服回報", desc);
            messageDialog.listener = QuestionFragment.this;

            messageDialog.show();

        } catch (Exception ex) {
            Toast.makeText(getActivity(), "問題送出失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets everything a pick or entry can set, including fileSize and fileCounts, so a
     * previously rejected selection no longer blocks sending.
     */
    private void onClearClicked(View view) {
        questionspinner.setSelection(0); //紀錄遊戲問題位置
        edTitle.setText(null);
        edContent.setText(null);
        showFilename.setText(null);
        showFilename.setVisibility(View.GONE);
        scroll.fullScroll(ScrollView.FOCUS_UP);//滾動至最上方

        if (selectPathList != null) {
            selectPathList.clear();
            selectPathList = null;
        }
        fileSize = 0L;
        fileCounts = 0;
    }
    /**
     * Callback for the PermissionX request; a denial does nothing, and the user has to press send
     * again.
     */
    private void onPermissionResult(boolean allGranted, List grantedList, List deniedList) {
        if (allGranted) {
            submitQuestion();
        }
    }

    /**
     * Turns a file or content URI into a path. File URIs use their path directly. Content URIs are
     * copied into the external cache dir under the display name prefixed with a number from 1000
     * to 2000, e.g. "1437photo.jpg", so each call makes a new copy.
     */
    public static String getFilePathFromUri(Context context, Uri uri)
    {
        File file = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)){
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)){
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri,null,null,null,null);
            if(cursor.moveToFirst()){
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                try {
                    InputStream is = contentResolver.openInputStream(uri);
                    File cache = new File(context.getExternalCacheDir().getAbsolutePath(), Math.round((1+Math.random())*1000)+displayName);//更改為新名稱存入沙盒

                    FileOutputStream fos = new FileOutputStream(cache);

                    FileUtils.copy(is,fos);

                    file = cache;

                    fos.close();
                    is.close();

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
            cursor.close();
        }
        return file.getAbsolutePath() ;
    }
    /**
     * Uppercases only the first character; null or empty input returns "", and an input that
     * already starts in uppercase is returned unchanged.
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns one path per picked item and sets fileCounts to the item count. On Android 10 every
     * item is copied into the cache; elsewhere the MediaStore DATA column is used, with copying as
     * the fallback.
     */
    public final List<String> getSelectedPaths(Intent data) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // a single picked image comes as the intent's data, without clip data
        if (data.getClipData() == null && data.getData() != null) {
            // Wrapping the single URI lets both branches below walk clip items the same way.
            data.setClipData(ClipData.newRawUri("", data.getData()));
        }

        // Only API 29 itself takes this branch; the mArrayUri list here serves only to count
        // items.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            ArrayList<String> selectedPaths = new ArrayList<String>();
            if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();
                ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    ClipData.Item item = mClipData.getItemAt(i);
                    Uri uri = item.getUri();
                    mArrayUri.add(Uri.parse(getFilePathFromUri(getContext(), uri)));

                    //在沙盒內重新命名根目錄檔案
                    selectedPaths.add(getFilePathFromUri(getContext(), uri));

                }
                fileCounts = mArrayUri.size(); //計算選取檔案數量
            }
            return selectedPaths;

        } else {

            ArrayList<String> selectedPaths = new ArrayList<String>();
            if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();
                ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    ClipData.Item item = mClipData.getItemAt(i);
                    Uri uri = item.getUri();
                    mArrayUri.add(uri);

                    //選取照片的檔名
                    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    cursor.moveToFirst();
                    String imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    // no readable DATA path (Android 11 and later): copy the content instead
                    if (imagePath == null || !new File(imagePath).canRead()) {
                        imagePath = getFilePathFromUri(getContext(), uri);
                    }
                    selectedPaths.add(imagePath);
                    cursor.close();

                }
                fileCounts = mArrayUri.size(); //計算選取檔案數量
            }
            return selectedPaths;
        }
    }

    /**
     * Returns a shallow copy of the list; callers use it only to read one path by index.
     */
    public final List<String> copyPathList(ArrayList<String> list) {
        return new ArrayList<>(list);
    }

    /**
     * Called by MessageDialog when the user dismisses it; relies on messageDialog having been set
     * in showResponseDialog.
     */
    @Override
    public void onDismiss() {
        messageDialog.dismiss();
    }

}
