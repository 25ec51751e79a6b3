/*
 * Drives the customer-service screen sdk_service under Robolectric: asking a question with gallery
 * pictures, the limits on those pictures, the history tab's detail view with its replies, and when
 * replying stops being offered. Each test starts from Harness's logged-in example game and types
 * into and clicks views found by resource name. The gallery is answered by the test itself: the
 * chooser intent gets back content URIs whose cursors and streams are registered on the shadow
 * content resolver. Answers from GameServer arrive on the main looper and are waited for there,
 * and GameServer.setDown turns them into failures. The numbers passed to dialogMessage count every
 * dialog shown so far in the test.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.click;
import static support.Harness.dialogMessage;
import static support.Harness.next;
import static support.Harness.type;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.floatview.HistoryDetailFragment;

import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import example.ExampleGame;
import standin.GameServer;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** A picture's row in the gallery: its DATA column holds the file's path (or null), then its name. */
    private static class Row extends BaseCursor {
        /**
         * Index 0 holds the DATA path and index 1 the name, matching what getColumnIndex hands
         * out.
         */
        private final String[] values;

        Row(String path, String name) {
            this.values = new String[] {path, name};
        }

        /**
         * Always reports a row, so any query on a registered URI finds its picture.
         */
        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            // DATA maps to 0 and every other column name, the display name included, to 1; a null
            // path at 0 acts as a gallery that gives no file path.
            return MediaStore.MediaColumns.DATA.equals(column) ? 0 : 1;
        }

        @Override
        public String getString(int column) {
            return values[column];
        }

        /**
         * Empty, so the row's values stay readable after the screen closes the cursor.
         */
        @Override
        public void close() {
        }
    }

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // The spinner's listener selects its item again, which Robolectric's own spinner calls back for ever.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Android creates the manifest's providers when the app starts, Robolectric only when asked.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Granted up front so that picking pictures never stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void questionFromThePanelIsSent() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        dordetorCoreKit kit = Harness.kit(game);
        // The server ID and character name set on the kit must reach the started screen as its
        // server_id and chaname extras.
        kit.setServerID("2");
        kit.setChaname("勇者");
        Harness.panelButton(game, icon -> icon.serviceButtonId);
        Intent intent = shadowOf(game).peekNextStartedActivity();
        assertEquals("2", intent.getStringExtra("server_id"));
        assertEquals("勇者", intent.getStringExtra("chaname"));
        // peekNextStartedActivity left the intent queued, so next can still take it and open the
        // screen with those extras.
        sdk_service service = next(game, sdk_service.class);
        // Sending with an empty subject is refused with a toast before anything reaches
        // GameServer.
        click(service, "sendQuestion");
        assertEquals("主旨不得為空", ShadowToast.getTextOfLatestToast());
        // one picture from a gallery that gives no file path
        pick(service, "annex", false, picture("a.png"));
        TextView names = service.findViewById(Harness.id("showFilename"));
        assertTrue(names.getText().toString().endsWith("a.png"));

        // With GameServer down the send fails; after the failure toast, the typed subject and the
        // chosen file name must both still be there for a retry.
        GameServer.setDown(true);
        type(service, "edTitle", "儲值未到帳");
        click(service, "sendQuestion");
        Harness.idleUntil(() -> "問題送出失敗，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("儲值未到帳", ((TextView) service.findViewById(Harness.id("edTitle"))).getText().toString());
        assertTrue(names.getText().toString().endsWith("a.png"));
        GameServer.setDown(false);
        // ask sends the same subject again; its success dialog is the first dialog of this test,
        // hence index 1.
        ask(service, "儲值未到帳");
        assertEquals("您的問題已送出", dialogMessage(1));
    }

    @Test
    public void atMostFourPicturesOfFiveMegabytes() throws Exception {
        sdk_service service = service();
        // Five files are one over the limit of four, so the whole pick is refused with a toast.
        File[] five = {picture("1.png"), picture("2.png"), picture("3.png"), picture("4.png"), picture("5.png")};
        pick(service, "annex", five);
        assertEquals("選取檔案請勿超過4個", ShadowToast.getTextOfLatestToast());
        type(service, "edTitle", "圖片");
        click(service, "sendQuestion");
        // The send after the refused pick adds exactly one toast to the limit toast, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
        // each under 3 MB, 6 MB together
        File[] near = {picture("n1.jpg"), picture("n2.jpg")};
        for (File file : near) {
            // (3 << 20) - 1 is 3,145,727 bytes, under 3 MB each, but the two make 6,291,454 bytes,
            // over 5 MB (5,242,880), so the limit applies to their sum.
            Files.write(file.toPath(), new byte[(3 << 20) - 1]);
        }
        pick(service, "annex", near);
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        File big = picture("big.jpg");
        // 6 << 20 is 6,291,456 bytes, so one file alone over 5 MB is refused as well.
        Files.write(big.toPath(), new byte[6 << 20]);
        pick(service, "annex", big);
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        click(service, "clearContent");
        ask(service, "清除後送出");
        // After clearContent and a successful send, four files, exactly the limit, are accepted
        // and listed one name per line, each ending in a newline.
        pick(service, "annex", Arrays.copyOf(five, 4));
        assertEquals("1.png\n2.png\n3.png\n4.png\n", ((TextView) service.findViewById(Harness.id("showFilename"))).getText().toString());
    }

    @Test
    public void historyShowsTheQuestionAndTakesRepliesWithPictures() throws Exception {
        sdk_service service = service();
        // Question 1 carries two pictures and question 2 none; the history shows the newest first,
        // so row 1 is question 1.
        ask(service, "帳號問題", picture("a.png"), picture("b.jpg"));
        ask(service, "沒有圖片");
        // The reply is added before the detail opens, so it is among the messages the detail
        // loads.
        GameServer.addReply("1", "請提供角色名稱");
        HistoryDetailFragment detail = open(service, 1);
        assertEquals("帳號問題", detail.subjectText.getText().toString());
        // The test finds the reply's text under id 1006 and the two pictures' image views under
        // 101 and 102.
        assertEquals("請提供角色名稱", ((TextView) detail.answerLayout.findViewById(1006)).getText().toString());
        loaded(detail, 101, 102);

        // showEditContent opens the reply editor; its picture button is requestAccessory, and the
        // chosen name shows in fileNameText.
        click(service, "showEditContent");
        pick(service, "requestAccessory", picture("c.png"));
        assertEquals("c.png", detail.fileNameText.getText().toString());
        // A failed reply must leave the typed content in contentEdit, as a failed question keeps
        // its subject.
        GameServer.setDown(true);
        reply(service, "角色名稱是勇者");
        Harness.idleUntil(() -> "回覆送出失敗，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("角色名稱是勇者", detail.contentEdit.getText().toString());
        GameServer.setDown(false);
        reply(service, "角色名稱是勇者");
        // Dialog 3 comes after the success dialogs of the two questions asked above.
        assertEquals("您的回覆已送出", dialogMessage(3));
        // The sent reply's text shows under id 10 once the detail has loaded its messages again.
        Harness.idleUntil(() -> detail.answerLayout.findViewById(10) != null);
        // three messages, their dividers and two rows of pictures, each shown once
        assertEquals(8, detail.answerLayout.getChildCount());
        assertEquals("角色名稱是勇者", ((TextView) detail.answerLayout.findViewById(10)).getText().toString());
        // 121 holds the picture sent with the reply, waited for as the question's pictures were.
        loaded(detail, 121);

        // neither the next reply nor the next question sends the pictures again
        reply(service, "謝謝");
        Harness.idleUntil(() -> detail.answerLayout.findViewById(14) != null);
        // 130 would hold a picture under the third reply, and 100 one under row 0, the second
        // question, which was asked without pictures.
        assertNull(detail.answerLayout.findViewById(130));
        assertNull(open(service, 0).answerLayout.findViewById(100));
    }

    @Test
    public void noReplyAfterThreeAsksOrOnceClosed() throws Exception {
        sdk_service service = service();
        ask(service, "第一題");
        ask(service, "第二題");
        // Once question 2 is closed, the newest row's detail hides its edit button; allowReask
        // shows it again on the next open.
        GameServer.closeQuestion("2");
        assertEquals(View.GONE, open(service, 0).editButton.getVisibility());
        GameServer.allowReask("2");
        assertEquals(View.VISIBLE, open(service, 0).editButton.getVisibility());

        // Row 1 is the first question; askflag reaches 2 after the first reply and 3 after the
        // second, and the edit button goes only at 3.
        HistoryDetailFragment detail = open(service, 1);
        reply(service, "再問一次");
        Harness.idleUntil(() -> detail.askflag == 2);
        assertEquals(View.VISIBLE, detail.editButton.getVisibility());
        reply(service, "第三次");
        Harness.idleUntil(() -> detail.askflag == 3);
        assertEquals(View.GONE, detail.editButton.getVisibility());
    }

    /**
     * Fills subject and content, attaches any pictures, sends, and waits for one more dialog than
     * were shown before, so callers go on only after the answer.
     */
    private static void ask(sdk_service service, String subject, File... pictures) throws Exception {
        type(service, "edTitle", subject);
        type(service, "edContent", subject + "，請協助");
        if (pictures.length > 0) {
            pick(service, "annex", pictures);
        }
        int shown = ShadowDialog.getShownDialogs().size();
        click(service, "sendQuestion");
        dialogMessage(shown + 1);
    }

    /**
     * Does not wait; callers wait on the toast, dialog or view that follows the send.
     */
    private static void reply(sdk_service service, String content) {
        type(service, "edContent", content);
        click(service, "requestAgain");
    }

    /** Opens the history tab's row (newest first) and waits for its messages. */
    private static HistoryDetailFragment open(sdk_service service, int row) throws Exception {
        click(service, "tabHistory");
        Harness.idleUntil(() -> service.historyList.getCount() > row);
        // A null view passes only the position; executePendingTransactions applies the fragment
        // change now, so findFragmentById finds the detail in containerId.
        service.historyList.performItemClick(null, row, 0);
        service.getSupportFragmentManager().executePendingTransactions();
        HistoryDetailFragment detail = (HistoryDetailFragment) service.getSupportFragmentManager().findFragmentById(service.containerId);
        // A non-empty answerLayout shows that the question's messages have loaded.
        Harness.idleUntil(() -> detail.answerLayout.getChildCount() > 0);
        return detail;
    }

    /** Waits for Picasso's pictures: its dispatcher hands them over in batches 200 ms apart (looper clock). */
    private static void loaded(HistoryDetailFragment detail, int... ids) throws Exception {
        Harness.idleUntil(() -> {
            // Each round moves the looper clock on 200 ms so Picasso's next batch is handed over;
            // the wait ends once every listed image view has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return Arrays.stream(ids).allMatch(id -> ((ImageView) detail.answerLayout.findViewById(id)).getDrawable() != null);
        });
    }

    /**
     * Picks with each file's path in the cursor's DATA column.
     */
    private static void pick(Activity screen, String button, File... files) throws Exception {
        pick(screen, button, true, files);
    }

    /** Picks the files in the gallery that the screen's button opens; one comes back as the intent's data. */
    private static void pick(Activity screen, String button, boolean paths, File... files) throws Exception {
        click(screen, button);
        // The started chooser intent is taken so receiveResult can match it to the request the
        // screen made.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (File file : files) {
            Uri uri = Uri.parse("content://gallery/" + file.getName());
            // Each file gets a content URI of its own name; the cursor answers path and name
            // queries and the stream supplier answers reads, so either way of reading gets the
            // file.
            shadowOf(screen.getContentResolver()).setCursor(uri, new Row(paths ? file.getPath() : null, file.getName()));
            byte[] content = Files.readAllBytes(file.toPath());
            // The bytes are read once, and each opened stream starts afresh from the beginning.
            shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
            if (clip == null) {
                // The first URI starts the ClipData with an empty label; later ones are added as
                // items.
                clip = ClipData.newRawUri("", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        // One file comes back as the intent's data and several as its ClipData, the two forms a
        // gallery's result can take.
        if (files.length == 1) {
            picked.setData(clip.getItemAt(0).getUri());
        } else {
            picked.setClipData(clip);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, picked);
    }

    /**
     * Opens the service screen straight from the kit, without the panel, after a new guest login.
     */
    private static sdk_service service() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        Harness.kit(game).sdk_service();
        return next(game, sdk_service.class);
    }

    /**
     * Writes a real 4×4 PNG to the cache dir so decoding sees a valid image; a file of the same
     * name is overwritten.
     */
    private static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
