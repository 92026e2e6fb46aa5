package com.zalrato.parents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.common.videoRecording.DEVideoRecorderOld;
import com.zalrato.common.views.DEImageViewer;
import com.zalrato.parents.models.DENotificationMessage;
import com.zalrato.parents.views.DEMainMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;

import gateway.GatewayServer;

/** A tall screen, so that a conversation shows all its rows at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MessagesJobsTest {

    private GatewayServer gateway;
    private Activity contactList;

    @Before
    public void gateway() throws Exception {
        gateway = Host.startGateway();
    }

    @After
    public void stop() {
        Host.stopGateway();
    }

    @Test
    public void contactsShowTheirUnreadCounts() throws Exception {
        ListView list = openContacts().findViewById(R.id.contactList);
        assertEquals("3", badge(row(list, "Ana Souza")));
        assertEquals("", badge(row(list, "Pedro Souza")));
        assertEquals("1", badge(row(list, "Secretaria")));
        assertTrue(text(row(list, "Secretaria")).contains("Somente você"));
    }

    @Test
    public void readingAConversationSendsTheReceipt() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        ListView messages = conversation.findViewById(R.id.messageList);
        assertTrue(text(row(messages, "passeio ao museu")).contains("Que ótimo, obrigada pelo retorno!"));
        Host.waitUntil(() -> message(5).path("readBy").toString().equals("[1]"));

        shadowOf(conversation).clickMenuItem(R.id.menu_search);
        EditText field = conversation.findViewById(R.id.comp_search_field);
        field.setText("ciências");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitUntil(() -> row(messages, "passeio ao museu") == null);
        assertNotNull(row(messages, "aula de ciências"));
        conversation.findViewById(R.id.comp_search_cancel).performClick();
        Host.waitUntil(() -> row(messages, "passeio ao museu") != null);

        conversation.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(contactList);
        ListView list = contactList.findViewById(R.id.contactList);
        Host.waitUntil(() -> badge(row(list, "Ana Souza")).isEmpty());
        Activity menu = Host.start(DEMainMenu.class, null);
        Host.waitUntil(() -> ((TextView) menu.findViewById(R.id.notificationTopLeft)).getText().toString().equals("1"));
    }

    @Test
    public void answersAMessageWithText() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        ListView messages = conversation.findViewById(R.id.messageList);
        swipe(row(messages, "passeio ao museu").findViewById(R.id.layoutMessage_inbox), 260);
        assertEquals(View.VISIBLE, conversation.findViewById(R.id.layoutAnswering).getVisibility());

        ((EditText) conversation.findViewById(R.id.editMessage)).setText("Pode deixar, obrigada!");
        conversation.findViewById(R.id.buttonSend).performClick();
        Host.waitUntil(() -> row(messages, "Pode deixar, obrigada!") != null);
        assertEquals(4, lastMessage().path("idNotificationMessageAnswered").asLong());
        assertTrue(text(row(messages, "Pode deixar, obrigada!")).contains("passeio ao museu"));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        Dialog shown = ShadowDialog.getLatestDialog();
        ((EditText) conversation.findViewById(R.id.editMessage)).setText("   ");
        conversation.findViewById(R.id.buttonSend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(9, lastMessage().path("idNotification").asLong());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void answersWithAPhotoFromTheCamera() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = attach(conversation, 0);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF1565C0);
        shadowOf(conversation).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        Host.waitUntil(() -> lastMessage().path("mimeType").asText().equals("image/jpeg"));
        assertNotNull(uploaded(lastMessage().path("media").asText()));
        ListView messages = conversation.findViewById(R.id.messageList);
        Host.waitUntil(() -> row(messages, lastMessage().path("idNotification").asLong()) != null);
        assertRefusedAndReported(conversation, 0, new Intent().putExtra("data", photo));
    }

    @Test
    public void opensAPictureAtFullSize() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(conversation.findViewById(R.id.messageList), 3).performClick();

        Activity viewer = Host.next();
        assertEquals(DEImageViewer.class, viewer.getClass());
        assertNotNull(((ImageView) viewer.findViewById(R.id.image_viewer)).getDrawable());
    }

    @Test
    public void answersWithAFile() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        Intent picker = attach(conversation, 2);
        File pdf = new File(conversation.getCacheDir(), "boletim.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 boletim".getBytes());
        Uri uri = FileProvider.getUriForFile(conversation, "com.zalrato.parents", pdf);
        shadowOf(conversation).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        ListView messages = conversation.findViewById(R.id.messageList);
        Host.waitUntil(() -> lastMessage().path("mimeType").asText().equals("application/pdf"));
        assertEquals("boletim.pdf", lastMessage().path("originalFileName").asText());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), uploaded(lastMessage().path("media").asText()));
        Host.waitUntil(() -> row(messages, "boletim.pdf") != null);

        File txt = new File(conversation.getCacheDir(), "lista.txt");
        Files.write(txt.toPath(), "caderno, estojo".getBytes());
        shadowOf(conversation).receiveResult(attach(conversation, 2), Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(conversation, "com.zalrato.parents", txt)));
        Host.waitUntil(() -> lastMessage().path("originalFileName").asText().equals("lista.txt"));
        assertArrayEquals(Files.readAllBytes(txt.toPath()), uploaded(lastMessage().path("media").asText()));
        Host.waitUntil(() -> row(messages, "lista.txt") != null);

        long idList = lastMessage().path("idNotification").asLong();
        Host.waitUntil(() -> row(messages, idList) != null);
        swipe(row(messages, idList).findViewById(R.id.layoutMessage), -260);
        assertEquals("Documento", ((TextView) conversation.findViewById(R.id.textAnswering)).getText().toString());
        ((EditText) conversation.findViewById(R.id.editMessage)).setText("Segue a lista");
        conversation.findViewById(R.id.buttonSend).performClick();
        Host.waitUntil(() -> text(row(messages, "Segue a lista")).contains("Documento"));
        assertEquals(idList, lastMessage().path("idNotificationMessageAnswered").asLong());
        assertRefusedAndReported(conversation, 2, new Intent().setData(FileProvider.getUriForFile(conversation, "com.zalrato.parents", txt)));
    }

    @Test
    public void answersWithARecordedAudio() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        conversation.findViewById(R.id.buttonAudio).performClick();
        assertEquals("Parar", ((TextView) conversation.findViewById(R.id.buttonAudio)).getText().toString());
        // The microphone's part: sound in the file the recorder was given.
        Field output = conversation.getClass().getDeclaredField("audioFile");
        output.setAccessible(true);
        File recorded = (File) output.get(conversation);
        Files.write(recorded.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ' });

        conversation.findViewById(R.id.buttonAudio).performClick();
        Host.waitUntil(() -> lastMessage().path("mimeType").asText().equals("audio/x-m4a"));
        assertArrayEquals(Files.readAllBytes(recorded.toPath()), uploaded(lastMessage().path("media").asText()));
    }

    @Test
    public void playsAnAudioMessage() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        String url = gateway.getBaseAddress() + "media/messages-audio.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(conversation, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = row(conversation.findViewById(R.id.messageList), 5);
        row.performClick();

        ImageView playPause = row.findViewById(R.id.playPause);
        Host.waitUntil(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_black);
    }

    @Test
    public void recordsAVideoAndSendsIt() throws Exception {
        Activity conversation = openConversation("Ana Souza");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                10, 2, 2, 2, 1000000, 30, 640, 480, 2, 96000, 44100, 1));
        attach(conversation, 3);
        Activity recorder = Host.next();
        String fileName = recorder.getIntent().getStringExtra(DEVideoRecorderOld.FILE_NAME_EXTRA);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(recorder);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(recorder);

        recorder.findViewById(R.id.record).performClick();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.pause).getVisibility());
        // The camera's part: a video in the file named, with a frame for its thumbnail.
        Files.write(new File(fileName).toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
        ShadowMediaMetadataRetriever.addMetadata(fileName, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(fileName, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(fileName, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(fileName, 1000000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        recorder.findViewById(R.id.pause).performClick();
        recorder.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        shadowOf(conversation).receiveResult(recorder.getIntent(), Activity.RESULT_OK, null);

        Host.waitUntil(() -> lastMessage().path("mimeType").asText().equals("video/mp4"));
        assertArrayEquals(Files.readAllBytes(new File(fileName).toPath()), uploaded(lastMessage().path("media").asText()));
        assertNotNull(uploaded(lastMessage().path("thumbnail").asText()));
        ListView messages = conversation.findViewById(R.id.messageList);
        Host.waitUntil(() -> row(messages, lastMessage().path("idNotification").asLong()) != null);
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(messages, lastMessage().path("idNotification").asLong());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewMessage).getVisibility());
    }

    private Activity openContacts() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        menu.findViewById(R.id.menuTopLeft).performClick();
        contactList = Host.next();
        ListView list = contactList.findViewById(R.id.contactList);
        Host.waitUntil(() -> list.getChildCount() >= 4);
        return contactList;
    }

    private Activity openConversation(String name) throws Exception {
        ListView list = openContacts().findViewById(R.id.contactList);
        View contact = row(list, name);
        list.performItemClick(contact, list.getPositionForView(contact), 0);
        Activity conversation = Host.next();
        ListView messages = conversation.findViewById(R.id.messageList);
        Host.waitUntil(() -> messages.getChildCount() >= 5);
        return conversation;
    }

    /** Taps "Anexar" and the chooser's option; returns the intent the screen started for its result. */
    private static Intent attach(Activity conversation, int option) {
        conversation.findViewById(R.id.buttonAttach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return shadowOf(conversation).peekNextStartedActivityForResult().intent;
    }

    /** The school closes its conversations: the next attachment is refused by the gateway, and the screen says so. */
    private void assertRefusedAndReported(Activity conversation, int option, Intent result) throws Exception {
        long sent = lastMessage().path("idNotification").asLong();
        synchronized (gateway.state()) {
            for (JsonNode contact : gateway.state().list("notificationContacts"))
                ((ObjectNode) contact).put("isSendEnabled", false);
        }
        Intent request = attach(conversation, option);
        Dialog chooser = ShadowDialog.getLatestDialog();
        shadowOf(conversation).receiveResult(request, Activity.RESULT_OK, result);
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != chooser);
        assertEquals("Este canal não recebe mensagens.", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).trim());
        assertEquals(sent, lastMessage().path("idNotification").asLong());
    }

    /** Drags a bubble sideways (right for a received one, left for a sent one) past the answer threshold and lets go. */
    private static void swipe(View bubble, int distance) {
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300 + distance, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300 + distance, 10, 0));
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        }
        return null;
    }

    private static View row(ListView list, long idMessage) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof DENotificationMessage && ((DENotificationMessage) tag).getIdMessage() == idMessage)
                return list.getChildAt(i);
        }
        return null;
    }

    private static String badge(View contact) {
        TextView unread = contact.findViewById(R.id.textViewUnread);
        return unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "";
    }

    /** The texts shown in a view, in layout order. */
    private static String text(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private JsonNode message(long id) {
        synchronized (gateway.state()) {
            return gateway.state().find("notifications", "idNotification", id).deepCopy();
        }
    }

    private ObjectNode lastMessage() {
        synchronized (gateway.state()) {
            JsonNode all = gateway.state().list("notifications");
            return ((ObjectNode) all.get(all.size() - 1)).deepCopy();
        }
    }

    /** The bytes the gateway serves under a media name, as the app downloads them; null when none. */
    private byte[] uploaded(String name) throws Exception {
        HttpResponse<byte[]> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(gateway.getBaseAddress() + "media/" + name)).build(), HttpResponse.BodyHandlers.ofByteArray());
        return reply.statusCode() == 200 ? reply.body() : null;
    }
}
