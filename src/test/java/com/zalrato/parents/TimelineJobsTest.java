/*
 * Exercises the timeline feed opened from the main menu: row drawing, read marks and the menu
 * badge, paging on scroll, search, date and filter narrowing, publishing, deleting, answering
 * surveys and opening attachments. Each test calls open(), which logs in, opens the feed and waits
 * for the first page. The test then reads the feed back as '|'-joined text through titles(), row()
 * and texts(), and inspects or edits the gateway's state. Every access to that state synchronizes
 * on the state object.
 */
package com.zalrato.parents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.parents.models.DEAlbum;
import com.zalrato.parents.models.DELoadingBlock;
import com.zalrato.parents.views.DEAlbumListView;
import com.zalrato.parents.views.DENewPost;
import com.zalrato.parents.views.DETimelineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /**
     * The first page as titles() renders it: day labels plus each post's first title or text,
     * every piece ending in '|'.
     */
    private static final String PAGE_ONE = "May 20, 2026|Passeio ao Museu de Ciências|May 19, 2026|Mostra de ciências|"
            + "Ana terá consulta médica na sexta e sairá às 10h.|Nova biblioteca|May 18, 2026|Calendário de provas|";

    private GatewayServer gateway;
    /**
     * menu, timeline and feed are set by open() and stay null until it runs.
     */
    private Activity menu;
    private DETimelineView timeline;
    private ListView feed;

    @Before
    public void gateway() throws Exception {
        gateway = Host.startGateway();
    }

    @After
    public void stop() {
        Host.stopGateway();
    }

    @Test
    public void theFeedDrawsEachRowKindAndReadingItClearsTheMenuBadge() throws Exception {
        open();
        assertEquals(PAGE_ONE, titles());
        assertTrue(texts(row("Passeio ao Museu")).startsWith("Fernanda Dias|4º ano A|"));
        assertTrue(texts(row("Passeio ao Museu")).contains("1. Ana poderá participar do passeio?|Sim|Não|2. Alguma observação"));
        assertTrue(texts(row("Mostra de ciências")).endsWith("Fotos da mostra de ciências do fundamental.|Ver álbum (2 itens)|"));
        assertTrue(texts(row("Calendário de provas")).endsWith("Provas do 2º bimestre|"));
        assertEquals(View.VISIBLE, row("Passeio ao Museu").findViewById(R.id.feed_unread_flag).getVisibility());
        assertEquals(View.GONE, row("Ana terá consulta").findViewById(R.id.feed_unread_flag).getVisibility());
        // The left pane lists the post types, then the channels, then the timelines the user
        // follows, each row as its visible texts.
        assertEquals("Tipos de publicação|Comunicados|Agenda|Financeiro|Álbuns|Enquetes|Cardápio|Medicamentos|Controle de acesso|"
                + "Notícias|Documentos PDF|Canais|Colégio Aurora|4º ano A|1º ano B|Ana Souza|Pedro Souza|", texts(pane()));

        // Posts 112 and 109 on the first page get marked read for responsible 1, while 108, which
        // appears only after paging, stays unread.
        Host.waitUntil(() -> read(112) && read(109));
        assertFalse(read(108));
        timeline.finish();
        // Resuming the menu after the feed closes makes it fetch its badge again, and the badge
        // must now be empty.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        Host.waitUntil(() -> ((TextView) menu.findViewById(R.id.notificationCenter)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.highlight_access).getVisibility());

        // A new post on timeline 11 must raise the badge to 1 on the next resume.
        synchronized (gateway.state()) {
            gateway.state().list("timelinePosts").addObject().put("idPost", 131).put("idTimeline", 11).put("idAuthor", 201)
                    .put("postType", 1).put("timestamp", "2026-05-22 08:00:00");
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        Host.waitUntil(() -> ((TextView) menu.findViewById(R.id.notificationCenter)).getText().toString().equals("1"));
    }

    @Test
    public void scrollingPagesOlderPostsAtTheBottomAndNewerOnesAtTheTop() throws Exception {
        open();
        scroll(feed, true);
        // Right after the first scroll to the bottom, the last item is a loading block standing in
        // for the older page being fetched.
        assertTrue(adapter().getItem(adapter().getCount() - 1) instanceof DELoadingBlock);
        Host.waitUntil(() -> titles().endsWith("May 8, 2026|Tema da festa da turma|May 6, 2026|Mensalidade de maio|"));
        Host.waitUntil(() -> read(108));
        scroll(feed, true);
        Host.waitUntil(() -> titles().endsWith("April 30, 2026|Boas-vindas|"));
        scroll(feed, true);
        // The third scroll finds nothing older, so the loading block goes away and the list still
        // ends with the same post.
        Host.waitUntil(() -> !(adapter().getItem(adapter().getCount() - 1) instanceof DELoadingBlock));
        assertTrue(titles().endsWith("April 30, 2026|Boas-vindas|"));

        addPost130("2026-05-22 08:00:00", "Simulado", "Simulado no sábado.");
        // Scrolling back to the top fetches posts newer than the first one shown, here the added
        // post 130.
        scroll(feed, false);
        Host.waitUntil(() -> titles().startsWith("May 22, 2026|Simulado|May 20, 2026|Passeio ao Museu"));

        synchronized (gateway.state()) {
            gateway.state().list("timelines").addObject().put("idTimeline", 17).put("idSchema", 1).put("sortOrder", "7")
                    .put("description", "Coral").put("ownerType", "course").putArray("followers").add(1);
        }
        // A timeline added after the screen opened shows up at the end of the pane once the pane
        // is scrolled to its end.
        scroll(pane(), true);
        Host.waitUntil(() -> texts(pane()).endsWith("Pedro Souza|Coral|"));
    }

    @Test
    public void searchAndDatePickNarrowTheFeed() throws Exception {
        open();
        shadowOf(timeline).clickMenuItem(R.id.menu_search);
        // The upper-case term still finds the lower-case title, so the search ignores case.
        search("BIBLIOTECA");
        Host.waitUntil(() -> titles().equals("May 19, 2026|Nova biblioteca|"));
        search("piscina");
        Host.waitUntil(() -> titles().equals("Nenhuma publicação encontrada.|"));
        timeline.findViewById(R.id.search_cancel).performClick();
        Host.waitUntil(() -> titles().equals(PAGE_ONE));

        shadowOf(timeline).clickMenuItem(R.id.menu_change_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is the fifth month. The feed must then start at the
        // day picked.
        picker.updateDate(2026, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> titles().startsWith("May 12, 2026|Reunião de pais|May 8, 2026|Tema da festa da turma|"));
    }

    @Test
    public void postTypeTimelineAndPendingSurveyFiltersNarrowTheFeed() throws Exception {
        open();
        assertTrue(menuItem(R.id.menu_filter_pending_surveys).isVisible());
        shadowOf(timeline).clickMenuItem(R.id.menu_filter_pending_surveys);
        // The pending-surveys item toggles, and each click toasts the new state.
        assertEquals("Filtro de enquetes pendentes ativado", ShadowToast.getTextOfLatestToast());
        Host.waitUntil(() -> titles().equals("May 20, 2026|Passeio ao Museu de Ciências|"));
        shadowOf(timeline).clickMenuItem(R.id.menu_filter_pending_surveys);
        assertEquals("Filtro de enquetes pendentes desativado", ShadowToast.getTextOfLatestToast());
        Host.waitUntil(() -> titles().equals(PAGE_ONE));

        paneRow("Enquetes").findViewById(R.id.main_layout).performClick();
        Host.waitUntil(() -> titles().startsWith("May 19, 2026|Mostra de ciências|"));
        // Once a single post type is chosen in the pane, the pending-surveys filter is no longer
        // offered.
        assertFalse(menuItem(R.id.menu_filter_pending_surveys).isVisible());
        paneRow("Ana Souza").findViewById(R.id.main_layout).performClick();
        Host.waitUntil(() -> titles().equals("May 19, 2026|Ana terá consulta médica na sexta e sairá às 10h.|May 6, 2026|Mensalidade de maio|"));
    }

    @Test
    public void aPostIsPublishedToATimelineTheUserMayPublishTo() throws Exception {
        open();
        assertTrue(menuItem(R.id.menu_add).isVisible());
        shadowOf(timeline).clickMenuItem(R.id.menu_add);
        DENewPost newPost = (DENewPost) Host.next();
        Spinner timelines = newPost.findViewById(R.id.spinnerTimeline);
        // The spinner lists only the two timelines the user may publish to.
        assertEquals(2, timelines.getCount());
        assertEquals("Pedro Souza", timelines.getItemAtPosition(1));
        newPost.findViewById(R.id.buttonPublish).performClick();
        // Publishing with no text is refused with a toast, and nothing is sent.
        assertEquals("Digite o texto da publicação.", ShadowToast.getTextOfLatestToast());

        timelines.setSelection(1);
        ((EditText) newPost.findViewById(R.id.editPostText)).setText("Pedro vai de van amanhã.");
        newPost.findViewById(R.id.buttonPublish).performClick();
        // Returns the new-post screen's result to the feed, which then shows the new post.
        Host.returnResult(timeline, newPost);
        Host.waitUntil(() -> post(121) != null && row("Pedro vai de van").findViewById(R.id.feed_delete).getVisibility() == View.VISIBLE);
        // The chosen second timeline is saved as 15, and the post's author as 301.
        assertEquals(15, post(121).path("idTimeline").asInt());
        assertEquals(301, post(121).path("idAuthor").asInt());

        shadowOf(timeline).clickMenuItem(R.id.menu_search);
        search("van amanhã");
        // The search result holds the day label and the new post, two items in all.
        Host.waitUntil(() -> titles().endsWith("|Pedro vai de van amanhã.|") && adapter().getCount() == 2);
        assertTrue(texts(row("Pedro vai de van")).startsWith("Maria Souza|Pedro Souza|"));
        assertEquals(View.VISIBLE, row("Pedro vai de van").findViewById(R.id.feed_delete).getVisibility());
    }

    @Test
    public void aPostArrivingAfterOnePublishedIntoAnEmptySearchJoinsTheFeed() throws Exception {
        open();
        shadowOf(timeline).clickMenuItem(R.id.menu_search);
        search("piscina");
        Host.waitUntil(() -> titles().equals("Nenhuma publicação encontrada.|"));
        shadowOf(timeline).clickMenuItem(R.id.menu_add);
        DENewPost newPost = (DENewPost) Host.next();
        ((Spinner) newPost.findViewById(R.id.spinnerTimeline)).setSelection(1);
        ((EditText) newPost.findViewById(R.id.editPostText)).setText("Pedro vai à piscina amanhã.");
        newPost.findViewById(R.id.buttonPublish).performClick();
        Host.returnResult(timeline, newPost);
        Host.waitUntil(() -> post(121) != null && row("Pedro vai à piscina").findViewById(R.id.feed_delete).getVisibility() == View.VISIBLE);

        // Post 130 is stamped one minute after now so that it sorts after the post just published.
        // The push then pulls it into the feed even though the feed started from an empty search.
        addPost130(String.format("%tF %<tT", LocalDateTime.now().plusMinutes(1)), "Piscina aberta", "A piscina abre no sábado.");
        timeline.onPushNotification(null);
        Host.waitUntil(() -> titles().contains("|Piscina aberta|"));
    }

    @Test
    public void withNoTimelineToPublishToTheNewPostScreenAsksTheGatewayAndSaysSo() throws Exception {
        // Emptying every timeline's publishers leaves the user nowhere to publish, which the
        // new-post screen learns from the gateway.
        synchronized (gateway.state()) {
            for (JsonNode line : gateway.state().list("timelines"))
                ((ObjectNode) line).putArray("publishers");
        }
        open();
        shadowOf(timeline).clickMenuItem(R.id.menu_add);
        DENewPost newPost = (DENewPost) Host.next();
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Você não pode publicar em nenhuma linha do tempo.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog closes the new-post screen.
        Host.waitUntil(newPost::isFinishing);
    }

    @Test
    public void deletingOnesOwnPostRetriesAfterAnErrorAndRemovesIt() throws Exception {
        open();
        // A post by someone else offers no delete button.
        assertEquals(View.GONE, row("Nova biblioteca").findViewById(R.id.feed_delete).getVisibility());
        // Post 106 is removed from the gateway first, so the delete request fails and the row
        // shows its error mark. Putting the post back lets the retry tap succeed.
        JsonNode own = removePost(106);
        row("Ana terá consulta").findViewById(R.id.feed_delete).performClick();
        confirm();
        Host.waitUntil(() -> row("Ana terá consulta").findViewById(R.id.feed_status_error).getVisibility() == View.VISIBLE);

        synchronized (gateway.state()) {
            gateway.state().list("timelinePosts").add(own);
        }
        row("Ana terá consulta").findViewById(R.id.feed_status_error).performClick();
        Host.waitUntil(() -> !titles().contains("Ana terá consulta"));
        assertEquals(null, post(106));
    }

    @Test
    public void aSurveyIsAnsweredInTheFeed() throws Exception {
        open();
        View survey = row("Passeio ao Museu");
        survey.findViewById(R.id.feed_survey_send).performClick();
        // Sending before every question is answered is refused with a toast.
        assertEquals("Responda todas as perguntas antes de enviar.", ShadowToast.getTextOfLatestToast());

        ViewGroup questions = survey.findViewById(R.id.feed_survey_questions);
        ((ViewGroup) questions.getChildAt(0).findViewById(R.id.feed_question_options)).getChildAt(0).performClick();
        ((EditText) questions.getChildAt(1).findViewById(R.id.feed_question_answer)).setText("Ela leva o lanche.");
        survey.findViewById(R.id.feed_survey_send).performClick();
        Host.waitUntil(() -> texts(row("Passeio ao Museu")).endsWith("Resposta enviada|"));
        // Index 1 is read because the new answer is expected to follow one already in the list.
        JsonNode answer = gateway.state().list("timelineSurveyAnswers").get(1);
        // A choice is sent as its option id and a text question as its answer, in question order.
        assertEquals("[{\"idSurveyQuestion\":411,\"idSurveyOption\":4111},{\"idSurveyQuestion\":412,\"answer\":\"Ela leva o lanche.\"}]",
                answer.path("answers").toString());
        assertEquals(1, answer.path("idResponsible").asInt());
    }

    @Test
    public void attachmentsAndAlbumsOpenInTheirViewers() throws Exception {
        open();
        ((ViewGroup) row("Nova biblioteca").findViewById(R.id.feed_news_attachments)).getChildAt(0).performClick();
        // The first news attachment must open a viewer for an image type.
        Intent image = nextView();
        assertTrue(image.getType().startsWith("image/"));

        ((ViewGroup) row("Calendário de provas").findViewById(R.id.feed_post_fields)).getChildAt(0).performClick();
        Intent chooser = nextView();
        // The PDF comes wrapped in a chooser, and reading its content URI must give the same bytes
        // as the gateway's file.
        Intent pdf = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        try (InputStream input = timeline.getContentResolver().openInputStream(pdf.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gateway/media/timeline-calendario-provas.pdf")), input.readAllBytes());
        }

        row("Mostra de ciências").findViewById(R.id.feed_album_cover).performClick();
        DEAlbumListView album = (DEAlbumListView) Host.next();
        assertEquals("Mostra de ciências", album.getTitle().toString());
        ListView photos = album.findViewById(R.id.album_list);
        assertEquals(2, photos.getCount());
        Host.waitUntil(() -> ((DEAlbum) photos.getItemAtPosition(1)).getImage().hasBitmap());
        // Tapping the second photo must open an image viewer.
        photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
        assertTrue(nextView().getType().startsWith("image/"));
    }

    /**
     * Logs in, waits until the menu's badge has text, which shows the menu has loaded its data,
     * then opens the feed and waits for the first page.
     */
    private void open() throws Exception {
        menu = Host.login("maria.souza@example.com", "aurora123");
        Host.waitUntil(() -> ((TextView) menu.findViewById(R.id.notificationCenter)).getText().length() > 0);
        menu.findViewById(R.id.menuCenter).performClick();
        timeline = (DETimelineView) Host.next();
        feed = timeline.findViewById(R.id.timeline_list);
        Host.waitUntil(() -> titles().equals(PAGE_ONE));
    }

    private Adapter adapter() {
        // The feed's adapter is wrapped for header and footer views, so the wrapped adapter holds
        // only the feed items.
        return ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter();
    }

    /** The first title or text of each row (day labels, posts, surveys and the empty-result row). */
    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter().getCount(); i++) {
            View row = adapter().getView(i, null, feed);
            // Prefers the survey title, then the post title, then the post fields, and falls back
            // to the whole row when none has text.
            View title = row.findViewById(R.id.feed_survey_title);
            for (int id : new int[] { R.id.feed_post_title, R.id.feed_post_fields })
                title = title == null || texts(title).isEmpty() ? row.findViewById(id) : title;
            String text = texts(title == null ? row : title);
            // Keeps the text up to and including the first '|'. For example, a row reading "Nova
            // biblioteca|Texto|" adds "Nova biblioteca|", and a row with no visible text adds
            // nothing.
            titles.append(text.isEmpty() ? "" : text.substring(0, text.indexOf('|') + 1));
        }
        return titles.toString();
    }

    private View row(String text) {
        return row(feed, adapter(), text);
    }

    /**
     * Returns the first row whose texts contain the given text. If none matches, it throws an
     * AssertionError so the test fails with the text named.
     */
    private static View row(ListView list, Adapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text))
                return row;
        }
        throw new AssertionError("no row with " + text);
    }

    /**
     * Joins the texts of every adapter item, headers included, in list order.
     */
    private String texts(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            text.append(texts(list.getAdapter().getView(i, null, list)));
        return text.toString();
    }

    private ListView pane() {
        return timeline.findViewById(R.id.timeline_left_menu);
    }

    private View paneRow(String text) {
        return row(pane(), pane().getAdapter(), text);
    }

    private MenuItem menuItem(int id) {
        // Idles the main looper first so the toolbar menu reflects the latest state before the
        // item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) timeline.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void search(String term) {
        EditText field = timeline.findViewById(R.id.search_field);
        field.setText(term);
        // Triggers the search as the keyboard's search key would, without typing key events.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Scrolls the feed to its end (down) or start, then lets it come to rest there, as a fling would. */
    private static void scroll(ListView list, boolean down) throws Exception {
        // Takes at most 50 steps of half the list's height, idling between them. For example, a
        // height of 800 moves 400 pixels a step, or 20000 at most.
        for (int i = 0; i < 50 && list.canScrollList(down ? 1 : -1); i++) {
            list.scrollListBy(down ? list.getHeight() / 2 : -list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list's own scroll listener is read from AbsListView's private field and told that
        // scrolling went idle, the state a fling ends in.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A hidden view adds nothing, a TextView adds its text plus '|', and a group adds its
     * children's texts in order. Any other view adds an empty string.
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

    /** Adds post 130, a text post of timeline 11, to the gateway's state. */
    private void addPost130(String timestamp, String title, String text) {
        synchronized (gateway.state()) {
            ObjectNode post = gateway.state().list("timelinePosts").addObject();
            post.put("idPost", 130).put("idTimeline", 11).put("idAuthor", 201).put("postType", 1).put("timestamp", timestamp);
            // The title and one field go into contentJSON, which is where titles() finds a post's
            // title and text.
            post.putObject("contentJSON").put("postTitle", title).putArray("fields").addObject().put("fieldContent", text);
        }
    }

    /**
     * Returns null when no post has that id.
     */
    private ObjectNode post(long idPost) {
        synchronized (gateway.state()) {
            return gateway.state().find("timelinePosts", "idPost", idPost);
        }
    }

    /**
     * Returns the removed post so a test can put it back, or null when no post has that id.
     */
    private JsonNode removePost(long idPost) {
        synchronized (gateway.state()) {
            ArrayNode posts = gateway.state().list("timelinePosts");
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).path("idPost").asLong() == idPost)
                    return posts.remove(i);
            }
            return null;
        }
    }

    private boolean read(long idPost) {
        // Post idPost must exist. \b1\b matches a standalone 1, so [1,5] counts as read while [12]
        // or [21] does not.
        return post(idPost).path("readBy").toString().matches(".*\\b1\\b.*");
    }

    /**
     * Waits until any screen is started and returns the intent that started it.
     */
    private static Intent nextView() throws InterruptedException {
        Intent[] started = new Intent[1];
        Host.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
