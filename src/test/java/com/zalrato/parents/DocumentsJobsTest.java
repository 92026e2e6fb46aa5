/*
 * Exercises the documents, report card and camera screens under Robolectric, each test against a
 * gateway server started before it and stopped after it. Tests log in and reach a screen through
 * the main menu. They tap list rows inflated straight from the adapter, then check what the app
 * started: another of its own screens, a web view's loaded address, or a view intent. Tests read
 * the gateway's stored state under a lock on that state to see which documents were marked as
 * read. Some tests change that state before login to alter the main menu the app receives.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrato.parents.views.DECamerasView;
import com.zalrato.parents.views.DEDocumentsView;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DETextDocumentView;
import com.zalrato.parents.views.DEWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.fasterxml.jackson.databind.node.ObjectNode;

import gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentsJobsTest {

    private GatewayServer gateway;

    @Before
    public void gateway() throws Exception {
        gateway = Host.startGateway();
    }

    @After
    public void stop() {
        Host.stopGateway();
    }

    @Test
    public void documentsOpenAsTextLinkPdfAndImageAndAreRecordedAsViewed() throws Exception {
        DEDocumentsView documents = openDocuments();
        ListView list = documents.findViewById(R.id.documents_list);

        // Rows 0 to 3 are a text document, a link, a PDF and an image, each opened in its own way.
        open(list, 0);
        DETextDocumentView text = (DETextDocumentView) Host.next();
        assertEquals("As aulas começam às 7h30. A tolerância de atraso é de 15 minutos.",
                ((TextView) text.findViewById(R.id.textDocumentContent)).getText().toString());
        // Marking as read reaches the gateway asynchronously, so its state is polled rather than
        // checked once.
        Host.waitUntil(() -> isRead(1));

        open(list, 1);
        WebView web = ((DEWebView) Host.next()).findViewById(R.id.web_view);
        // The link document opens in the app's own web view at the gateway's media address.
        assertEquals(gateway.getBaseAddress() + "media/document-cardapio.html", shadowOf(web).getLastLoadedUrl());

        open(list, 2);
        // The PDF must leave the app as a view intent with a content URI, not a file path.
        Intent pdf = nextView();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content", pdf.getData().getScheme());
        File downloaded = new File(documents.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "document-calendario-2025.pdf");
        // The downloaded copy in the app's external documents folder must match, byte for byte,
        // the stub file the gateway serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gateway/media/document-calendario-2025.pdf")), Files.readAllBytes(downloaded.toPath()));

        open(list, 3);
        Intent image = nextView();
        assertTrue(image.getType(), image.getType().startsWith("image/"));
        assertEquals("com.zalrato.parents.desenvolver", image.getData().getAuthority());
        // After the last two documents are read, a newly started main menu must hide the documents
        // highlight.
        Host.waitUntil(() -> isRead(2) && isRead(3));
        Activity again = Host.start(DEMainMenu.class, null);
        Host.waitUntil(() -> again.findViewById(R.id.highlight_documents).getVisibility() == View.GONE);
    }

    private static DEDocumentsView openDocuments() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        menu.findViewById(R.id.menuExtras).performClick();
        menu.findViewById(R.id.documents).performClick();
        DEDocumentsView documents = (DEDocumentsView) Host.next();
        ListView list = documents.findViewById(R.id.documents_list);
        // Waiting for all four fixture rows keeps the row indexes used by the tests stable.
        Host.waitUntil(() -> list.getAdapter().getCount() == 4);
        return documents;
    }

    @Test
    public void aPdfWithNoViewerIsOfferedThroughTheChooserByItsContentAddress() throws Exception {
        DEDocumentsView documents = openDocuments();
        ListView list = documents.findViewById(R.id.documents_list);
        // A resolve entry is registered only for the chooser action, and activity checks are
        // turned on. A plain view intent for the PDF then finds no handler and the app has to go
        // through the chooser.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(documents.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        open(list, 2);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand back the intent, since a lambda can only
        // capture effectively final locals; polling goes on until an activity has started.
        Host.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The intent wrapped by the chooser keeps the PDF type and content address.
        Intent pdf = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content", pdf.getData().getScheme());
    }

    @Test
    public void reportCardMainButtonOpensTheWebModuleAtReportCard() throws Exception {
        // Editing the served menu record before login moves the report card; MAIN_BUTTON puts it
        // on the bottom-right tile, whose title is awaited.
        menuRecord().put("reportCardIdButtonSetting", "MAIN_BUTTON");
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        TextView title = menu.findViewById(R.id.titleBottomRight);
        Host.waitUntil(() -> title.getText().toString().equals("Boletim"));
        menu.findViewById(R.id.menuBottomRight).performClick();
        DEEmbedUI5 embed = (DEEmbedUI5) Host.next();
        // The web view is found by type anywhere in the window's view tree.
        WebView web = find(embed.getWindow().getDecorView(), WebView.class);
        // String.valueOf turns a null, seen before any page loads, into text, so endsWith never
        // meets a null.
        Host.waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("#reportCard"));
    }

    @Test
    public void reportCardShortcutShowsTheNativeReportCardOfTheResponsiblesStudents() throws Exception {
        // MAIN_LEFT instead shows a report card shortcut in the extras panel, which opens a dialog
        // rather than a screen.
        menuRecord().put("reportCardIdButtonSetting", "MAIN_LEFT");
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        Host.waitUntil(() -> menu.findViewById(R.id.shortcut_reportcard).getVisibility() == View.VISIBLE);
        menu.findViewById(R.id.menuExtras).performClick();
        menu.findViewById(R.id.shortcut_reportcard).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Boletim", shadowOf(dialog).getTitle().toString());
        // android.R.id.custom is the frame an AlertDialog gives to a custom view; the list is
        // looked for inside it.
        ListView list = find(dialog.findViewById(android.R.id.custom), ListView.class);
        Host.waitUntil(() -> list.getAdapter().getCount() > 1);
        StringBuilder shown = new StringBuilder();
        // Each row is inflated fresh from the adapter and flattened, so the joined string holds
        // every row's visible texts in order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.append(texts(list.getAdapter().getView(i, null, list)));
        assertEquals("1º trimestre|Ana Souza|Linguagens|Língua Portuguesa|Nota|8,5|Faltas|2|Matemática|Matemática|Nota|5,0|"
                + "Parecer|Precisa revisar frações.|Pedro Souza|Educação Infantil|Desenvolvimento|Conceito|Muito bom|"
                + "Como ler o boletim|Vídeo|", shown.toString());

        // The last row is the video and the one before it a text document, so both positions are
        // counted from the end.
        int video = list.getAdapter().getCount() - 1;
        list.performItemClick(null, video - 1, 0);
        DETextDocumentView text = (DETextDocumentView) Host.next();
        assertEquals("Notas abaixo de 6,0 aparecem em vermelho.", ((TextView) text.findViewById(R.id.textDocumentContent)).getText().toString());
        Host.waitUntil(() -> {
            // The read-by list is read under a lock on the state object, as isRead does.
            synchronized (gateway.state()) {
                // The list must hold exactly one id, 1, which is also the responsible id whose
                // record menuRecord returns.
                return gateway.state().find("reportCardTypes", "idSchoolDocument", 101).path("readBy").toString().equals("[1]");
            }
        });
        list.performItemClick(null, video, 0);
        WebView web = ((DEWebView) Host.next()).findViewById(R.id.web_view);
        assertEquals(gateway.getBaseAddress() + "media/report-card-video.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void camerasListBySubsidiaryAndOpenTheStreamingLink() throws Exception {
        Activity menu = Host.login("maria.souza@example.com", "aurora123");
        Host.waitUntil(() -> menu.findViewById(R.id.shortcut_cameras).getVisibility() == View.VISIBLE);
        menu.findViewById(R.id.menuExtras).performClick();
        menu.findViewById(R.id.shortcut_cameras).performClick();
        DECamerasView cameras = (DECamerasView) Host.next();
        ListView list = cameras.findViewById(R.id.cameraList);
        // Three rows: only the first camera of each subsidiary shows the subsidiary's name, so the
        // middle row has just a camera name.
        Host.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Unidade Centro|Pátio|Recreio do fundamental|", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("Refeitório|", texts(list.getAdapter().getView(1, null, list)));
        assertEquals("Unidade Jardim|Parquinho|Educação infantil|", texts(list.getAdapter().getView(2, null, list)));

        open(list, 0);
        assertEquals(gateway.getBaseAddress() + "media/camera-patio.html", nextView().getDataString());
        open(list, 1);
        // The second camera has no streaming link, so a toast appears instead of a view intent.
        assertEquals("Esta câmera não tem link de transmissão.", ShadowToast.getTextOfLatestToast());

        shadowOf(cameras).clickMenuItem(R.id.menu_search);
        EditText field = cameras.findViewById(R.id.comp_search_field);
        field.setText("infantil");
        // The query is submitted through the editor's search action; it matches text in the
        // camera's description line.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Unidade Jardim|Parquinho|Educação infantil|", texts(list.getAdapter().getView(0, null, list)));
        cameras.findViewById(R.id.comp_search_cancel).performClick();
        // Cancelling the search brings back all three rows.
        Host.waitUntil(() -> list.getAdapter().getCount() == 3);
    }

    private ObjectNode menuRecord() {
        // Tests edit the returned node before login to change the menu record the app receives.
        return gateway.state().find("mainMenus", "idResponsible", 1);
    }

    /**
     * Each visible TextView gives its text followed by a bar, and its children are not visited.
     * Any other view gives the joined text of its children, and a view that is not visible gives
     * nothing.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /**
     * Depth-first search, root included, returning the first view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void open(ListView list, int row) {
        // Clicks a freshly inflated row, which is not attached to the list. The tap only works
        // through a click listener the adapter sets on the row itself, not through the list's
        // item-click listener.
        list.getAdapter().getView(row, null, list).performClick();
    }

    private boolean isRead(long idDocument) {
        synchronized (gateway.state()) {
            // True only when the document's readBy list is exactly one id, 1.
            return gateway.state().find("documents", "idSchoolDocument", idDocument).path("readBy").toString().equals("[1]");
        }
    }

    private static Intent nextView() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Polls for the next started activity, checks that it is a view action and returns it for
        // type and data checks.
        Host.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }
}
