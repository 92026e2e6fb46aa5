// Part of the stand-in for the school's gateway (stubs/gateway): the gateway classes "timelineService"
// (services/timeline/timelineService.php) and "surveyService" (services/survey/surveyService.php): the
// responsible's feed and followed timelines, read marks and unread counts, own posts, survey answers.
package gateway;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class TimelineService {

    static final String CLASS_NAME = "timelineService";
    static final String SURVEY_CLASS_NAME = "surveyService";
    static final String CANNOT_PUBLISH = "ER1401";
    static final String POST_NOT_FOUND = "ER1402";
    static final String NOT_YOUR_POST = "ER1403";
    static final String SURVEY_CLOSED = "ER1404";
    static final String INVALID_ANSWER = "ER1405";
    static final String EMPTY_POST = "ER1406";
    static final String PENDING_SURVEYS = "FILTER_PENDING_SURVEYS";
    static final int PAGE_SIZE = 5;
    static final int POST_TYPE_TEXT = 1;
    static final int POST_TYPE_SURVEY = 6;

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;

    void register(ServiceDispatcher dispatcher) {
        dispatcher.register(CLASS_NAME, "getInitialScreenData", this::getInitialScreenData);
        dispatcher.register(CLASS_NAME, "getFeed", this::getFeed);
        dispatcher.register(CLASS_NAME, "getFollowedTimelines", this::getFollowedTimelines);
        dispatcher.register(CLASS_NAME, "getTimelinesResponsibleCanPublish", this::getTimelinesResponsibleCanPublish);
        dispatcher.register(CLASS_NAME, "setPostsAsRead", this::setPostsAsRead);
        dispatcher.register(CLASS_NAME, "resetUnreadPostsCount", this::resetUnreadPostsCount);
        dispatcher.register(CLASS_NAME, "createPost", this::createPost);
        dispatcher.register(CLASS_NAME, "deletePost", this::deletePost);
        dispatcher.register(SURVEY_CLASS_NAME, "setAnswer", this::setAnswer);
    }

    /**
     * The followed and publishable timelines, the first page of the feed for the filters sent at the
     * top level (postTypeFilter, extraFilters), the responsible's author data and the post types its
     * timelines hold (postTypesForFilter).
     */
    JsonNode getInitialScreenData(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        GatewayState state = call.state();
        ObjectNode data = state.mapper().createObjectNode();
        data.set("followedTimelines", timelines(call, followed(state, responsible, false)));
        data.set("timelinesCanPublish", timelines(call, followed(state, responsible, true)));
        data.set("posts", page(call, responsible, feed(call, responsible, call.getParameters()), "", ""));
        data.set("authorData", author(state, selfAuthor(state, responsible)));
        TreeSet<Integer> types = new TreeSet<>();
        for (ObjectNode post : feed(call, responsible, state.mapper().createObjectNode()))
            types.add(post.path("postType").asInt());
        ArrayNode filters = data.putArray("postTypesForFilter");
        for (int type : types)
            filters.addObject().put("idPostType", type);
        return data;
    }

    /**
     * One page of posts, newest first, for data {beforePageIndex (older than) | afterPageIndex (newer
     * than), searchTerm, postTypeFilter, extraFilters, postDate (that day and before), timelineFilter}.
     * With no post the reply has no data, as the loader expects.
     */
    JsonNode getFeed(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        JsonNode data = call.getParameters().path("data");
        ArrayNode posts = page(call, responsible, feed(call, responsible, data),
                data.path("beforePageIndex").asText(""), data.path("afterPageIndex").asText(""));
        return posts.size() == 0 ? MissingNode.getInstance() : posts;
    }

    JsonNode getFollowedTimelines(ServiceCall call) throws ServiceException {
        return timelines(call, followed(call.state(), call.responsible(), false));
    }

    JsonNode getTimelinesResponsibleCanPublish(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        GatewayState state = call.state();
        ObjectNode data = state.mapper().createObjectNode();
        data.set("timelinesToPublish", timelines(call, followed(state, responsible, true)));
        if (call.getParameters().path("data").path("withAuthorData").asBoolean(false))
            data.set("authorData", author(state, selfAuthor(state, responsible)));
        return data;
    }

    /**
     * Marks the posts of data.feeds read by the responsible.
     */
    JsonNode setPostsAsRead(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        long idResponsible = responsible.path("idResponsible").asLong();
        for (JsonNode idFeed : call.getParameters().path("data").path("feeds")) {
            ObjectNode post = visiblePost(call.state(), responsible, idFeed.asLong());
            if (post != null && !isReadBy(post, idResponsible))
                ids(post, "readBy").add(idResponsible);
        }
        return call.state().mapper().createObjectNode();
    }

    /**
     * Zeroes the responsible's unread counts (the main menu's timelineTypeCount) of postTypes, or of
     * every type when none is sent: the posts there now count no more, read or not ("seenBy").
     */
    JsonNode resetUnreadPostsCount(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        long idResponsible = responsible.path("idResponsible").asLong();
        ObjectNode filters = call.state().mapper().createObjectNode();
        filters.set("postTypeFilter", call.getParameters().path("postTypes"));
        for (ObjectNode post : feed(call, responsible, filters)) {
            if (!contains(post.path("seenBy"), idResponsible))
                ids(post, "seenBy").add(idResponsible);
        }
        return call.state().mapper().createObjectNode();
    }

    /**
     * The main menu's timelineTypeCount: for each post type of the followed timelines, the posts
     * the responsible has neither read nor seen counted before a reset.
     */
    static ArrayNode unreadCounts(ServiceCall call, ObjectNode responsible) {
        long idResponsible = responsible.path("idResponsible").asLong();
        TreeMap<Integer, Integer> counts = new TreeMap<>();
        for (ObjectNode post : feed(call, responsible, call.state().mapper().createObjectNode())) {
            boolean unread = !isReadBy(post, idResponsible) && !contains(post.path("seenBy"), idResponsible);
            counts.merge(post.path("postType").asInt(), unread ? 1 : 0, Integer::sum);
        }
        ArrayNode array = call.state().mapper().createArrayNode();
        counts.forEach((type, count) -> array.addObject().put("idPostType", type).put("unreadCount", count));
        return array;
    }

    /**
     * A text post (data {idTimeline, idPostType, contentJSON}) by the responsible on a timeline it
     * follows and may publish to; replies {timestamp, pageIndex, idPost}.
     */
    JsonNode createPost(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        GatewayState state = call.state();
        JsonNode data = call.getParameters().path("data");
        long idTimeline = data.path("idTimeline").asLong();
        boolean allowed = false;
        for (ObjectNode timeline : followed(state, responsible, true))
            allowed |= timeline.path("idTimeline").asLong() == idTimeline;
        if (!allowed || data.path("idPostType").asInt() != POST_TYPE_TEXT)
            throw new ServiceException(CANNOT_PUBLISH, "Você não pode publicar nesta linha do tempo.");
        JsonNode content = data.path("contentJSON");
        if (!content.isObject() || content.path("fields").path(0).path("fieldContent").asText("").trim().isEmpty())
            throw new ServiceException(EMPTY_POST, "A publicação está vazia.");

        ObjectNode post = state.list("timelinePosts").addObject();
        post.put("idPost", state.nextId("timelinePosts", "idPost"));
        post.put("idTimeline", idTimeline);
        post.put("idAuthor", selfAuthor(state, responsible).path("idAuthor").asLong());
        post.put("postType", POST_TYPE_TEXT);
        post.put("timestamp", LocalDateTime.now().format(TIMESTAMP));
        post.putArray("readBy").add(responsible.path("idResponsible").asLong());
        post.set("contentJSON", content.deepCopy());

        ObjectNode reply = state.mapper().createObjectNode();
        reply.put("timestamp", post.path("timestamp").asText());
        reply.put("pageIndex", pageIndex(post));
        reply.put("idPost", post.path("idPost").asLong());
        return reply;
    }

    /**
     * Deletes data.idPost, which must be a post of the responsible's own.
     */
    JsonNode deletePost(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        GatewayState state = call.state();
        ObjectNode post = visiblePost(state, responsible, call.getParameters().path("data").path("idPost").asLong());
        if (post == null)
            throw new ServiceException(POST_NOT_FOUND, "Publicação não encontrada.");
        if (!isOwn(state, post, responsible))
            throw new ServiceException(NOT_YOUR_POST, "Você só pode excluir as suas publicações.");
        Iterator<JsonNode> posts = state.list("timelinePosts").elements();
        while (posts.hasNext()) {
            if (posts.next() == post)
                posts.remove();
        }
        return state.mapper().createObjectNode();
    }

    /**
     * Records the responsible's answer to the survey idSurveyDocument of post idPost: answers
     * [{idSurveyQuestion, idSurveyOption | answer}], one for every question, while the survey is open.
     */
    JsonNode setAnswer(ServiceCall call) throws ServiceException {
        ObjectNode responsible = call.responsible();
        GatewayState state = call.state();
        long idResponsible = responsible.path("idResponsible").asLong();
        long idSurveyDocument = call.getParameters().path("idSurveyDocument").asLong();
        ObjectNode post = visiblePost(state, responsible, call.getParameters().path("idPost").asLong());
        JsonNode survey = post == null ? MissingNode.getInstance() : post.path("contentJSON").path("content");
        if (post == null || post.path("postType").asInt() != POST_TYPE_SURVEY || survey.path("idSurveyDocument").asLong() != idSurveyDocument)
            throw new ServiceException(POST_NOT_FOUND, "Enquete não encontrada.");
        if (answerOf(state, idSurveyDocument, idResponsible) != null || dueDate(survey).isBefore(LocalDate.now()))
            throw new ServiceException(SURVEY_CLOSED, "Esta enquete não aceita mais respostas.");

        JsonNode answers = call.getParameters().path("answers");
        for (JsonNode question : survey.path("questions")) {
            JsonNode answer = null;
            for (JsonNode given : answers) {
                if (given.path("idSurveyQuestion").asLong() == question.path("idSurveyQuestion").asLong())
                    answer = given;
            }
            boolean valid = answer != null;
            if (valid && question.path("isOption").asBoolean()) {
                valid = false;
                for (JsonNode option : question.path("options"))
                    valid |= option.path("idSurveyOption").asLong() == answer.path("idSurveyOption").asLong(-1);
            } else if (valid) {
                valid = !answer.path("answer").asText("").trim().isEmpty();
            }
            if (!valid)
                throw new ServiceException(INVALID_ANSWER, "Responda todas as perguntas da enquete.");
        }
        ObjectNode record = state.list("timelineSurveyAnswers").addObject();
        record.put("idSurveyDocument", idSurveyDocument);
        record.put("idPost", post.path("idPost").asLong());
        record.put("idResponsible", idResponsible);
        record.set("answers", answers.deepCopy());
        return state.mapper().createObjectNode();
    }

    /**
     * The timelines of the responsible's school it follows (and, with publishing, may publish to),
     * in their sort order.
     */
    private static List<ObjectNode> followed(GatewayState state, ObjectNode responsible, boolean publishing) {
        long idResponsible = responsible.path("idResponsible").asLong();
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode timeline : state.list("timelines")) {
            if (timeline.path("idSchema").asLong() == responsible.path("idSchema").asLong()
                    && contains(timeline.path("followers"), idResponsible)
                    && (!publishing || contains(timeline.path("publishers"), idResponsible)))
                result.add((ObjectNode) timeline);
        }
        result.sort(Comparator.comparingLong(timeline -> timeline.path("sortOrder").asLong()));
        return result;
    }

    private static ArrayNode timelines(ServiceCall call, List<ObjectNode> timelines) {
        ArrayNode array = call.state().mapper().createArrayNode();
        for (ObjectNode timeline : timelines) {
            ObjectNode item = array.addObject();
            item.put("sortOrder", timeline.path("sortOrder").asText("0"));
            item.put("idTimeline", timeline.path("idTimeline").asLong());
            item.put("idSchool", timeline.path("idSchema").asLong());
            item.put("idMediaContent", timeline.path("idMediaContent").asLong());
            item.put("description", timeline.path("description").asText(""));
            item.put("owner", timeline.path("owner").asText(""));
            item.put("ownerType", timeline.path("ownerType").asText(""));
            item.put("ownerGender", timeline.path("ownerGender").asText(""));
            item.put("idReferenceFollower", timeline.path("idTimeline").asLong());
            item.put("thumbnailURL", media(call, timeline.path("thumbnail").asText("")));
        }
        return array;
    }

    /**
     * The posts of the followed timelines matching the filters, newest first.
     */
    private static List<ObjectNode> feed(ServiceCall call, ObjectNode responsible, JsonNode filters) {
        GatewayState state = call.state();
        long idResponsible = responsible.path("idResponsible").asLong();
        JsonNode types = filters.path("postTypeFilter");
        JsonNode timelines = filters.path("timelineFilter");
        String term = plain(filters.path("searchTerm").asText(""));
        String date = filters.path("postDate").asText("");
        boolean pendingSurveys = contains(filters.path("extraFilters"), PENDING_SURVEYS);
        List<Long> followed = new ArrayList<>();
        for (ObjectNode timeline : followed(state, responsible, false))
            followed.add(timeline.path("idTimeline").asLong());

        List<ObjectNode> posts = new ArrayList<>();
        for (JsonNode item : state.list("timelinePosts")) {
            ObjectNode post = (ObjectNode) item;
            long idTimeline = post.path("idTimeline").asLong();
            int type = post.path("postType").asInt();
            if (!followed.contains(idTimeline) || (types.size() > 0 && !contains(types, type))
                    || (timelines.size() > 0 && !contains(timelines, idTimeline)))
                continue;
            if (!date.isEmpty() && post.path("timestamp").asText("").substring(0, 10).replace("-", "").compareTo(date) > 0)
                continue;
            if (!term.isEmpty() && !searchText(state, post).contains(term))
                continue;
            if (pendingSurveys && (type != POST_TYPE_SURVEY || !isPending(state, post, idResponsible)))
                continue;
            posts.add(post);
        }
        posts.sort(Comparator.comparing(TimelineService::pageIndex).reversed());
        return posts;
    }

    private static ArrayNode page(ServiceCall call, ObjectNode responsible, List<ObjectNode> posts, String before, String after) {
        List<ObjectNode> chosen = new ArrayList<>();
        for (ObjectNode post : posts) {
            String index = pageIndex(post);
            if ((before.isEmpty() || index.compareTo(before) < 0) && (after.isEmpty() || index.compareTo(after) > 0))
                chosen.add(post);
        }
        int from = after.isEmpty() || before.length() > 0 ? 0 : Math.max(0, chosen.size() - PAGE_SIZE);
        ArrayNode array = call.state().mapper().createArrayNode();
        for (ObjectNode post : chosen.subList(from, Math.min(chosen.size(), from + PAGE_SIZE)))
            array.add(post(call, responsible, post));
        return array;
    }

    /**
     * A post as DEPost reads it, with the author's keys, the responsible's read mark and, for a
     * survey, its answer.
     */
    private static ObjectNode post(ServiceCall call, ObjectNode responsible, ObjectNode post) {
        GatewayState state = call.state();
        long idResponsible = responsible.path("idResponsible").asLong();
        ObjectNode timeline = state.find("timelines", "idTimeline", post.path("idTimeline").asLong());
        ObjectNode item = state.mapper().createObjectNode();
        item.put("idPost", post.path("idPost").asLong());
        item.put("idFeed", post.path("idPost").asLong());
        item.put("numberOfRates", 0);
        item.put("numberOfShares", 0);
        item.put("numberOfComments", 0);
        item.put("idTimeline", timeline.path("idTimeline").asLong());
        item.put("timelineName", timeline.path("description").asText(""));
        item.put("timelineOwner", timeline.path("ownerType").asText(""));
        item.put("timelineOwnerGender", timeline.path("ownerGender").asText(""));
        item.put("timelineThumbnailURL", media(call, timeline.path("thumbnail").asText("")));
        item.put("timelineIdMediaContent", timeline.path("idMediaContent").asText("0"));
        item.put("timestamp", post.path("timestamp").asText());
        item.put("postType", post.path("postType").asInt());
        item.put("pageIndex", pageIndex(post));
        item.put("canEdit", isOwn(state, post, responsible));
        item.put("isRead", isReadBy(post, idResponsible) ? 1 : 0);
        item.setAll(author(state, state.find("timelineAuthors", "idAuthor", post.path("idAuthor").asLong())));

        ObjectNode content = post.path("contentJSON").deepCopy();
        withMediaURLs(call, content);
        if (post.path("postType").asInt() == POST_TYPE_SURVEY) {
            ObjectNode survey = (ObjectNode) content.path("content");
            JsonNode answer = answerOf(state, survey.path("idSurveyDocument").asLong(), idResponsible);
            survey.put("dueDate", dueDate(survey).format(DATE));
            survey.remove("dueInDays");
            survey.put("isAnswerPosted", answer != null);
            for (JsonNode question : survey.path("questions")) {
                JsonNode given = MissingNode.getInstance();
                for (JsonNode one : answer == null ? MissingNode.getInstance() : answer.path("answers")) {
                    if (one.path("idSurveyQuestion").asLong() == question.path("idSurveyQuestion").asLong())
                        given = one;
                }
                ((ObjectNode) question).put("answer", given.path("answer").asText(""));
                for (JsonNode option : question.path("options"))
                    ((ObjectNode) option).put("selected", option.path("idSurveyOption").asLong() == given.path("idSurveyOption").asLong(-1));
            }
        }
        item.set("contentJSON", content);
        return item;
    }

    private static ObjectNode author(GatewayState state, ObjectNode author) {
        ObjectNode keys = state.mapper().createObjectNode();
        keys.put("idAuthor", author == null ? 0 : author.path("idAuthor").asLong());
        keys.put("authorName", author == null ? "" : author.path("authorName").asText(""));
        keys.put("authorRole", author == null ? "" : author.path("authorRole").asText(""));
        keys.put("authorGender", author == null ? "" : author.path("authorGender").asText(""));
        keys.put("authorType", author == null ? "" : author.path("authorType").asText(""));
        keys.put("authorIsPrincipal", author != null && author.path("authorIsPrincipal").asBoolean(false));
        keys.put("authorAvatarIdMediaContent", 0);
        keys.put("authorThumbnailURL", "");
        return keys;
    }

    /**
     * The responsible's author record, made from the responsible the first time it is needed.
     */
    private static ObjectNode selfAuthor(GatewayState state, ObjectNode responsible) {
        long idResponsible = responsible.path("idResponsible").asLong();
        ObjectNode author = state.find("timelineAuthors", "idResponsible", idResponsible);
        if (author == null) {
            author = state.list("timelineAuthors").addObject();
            author.put("idAuthor", state.nextId("timelineAuthors", "idAuthor"));
            author.put("idSchema", responsible.path("idSchema").asLong());
            author.put("idResponsible", idResponsible);
            author.put("authorName", responsible.path("name").asText(""));
            author.put("authorRole", "Responsável");
            author.put("authorGender", responsible.path("gender").asText(""));
            author.put("authorType", "responsible");
            author.put("authorIsPrincipal", false);
        }
        return author;
    }

    private static boolean isOwn(GatewayState state, ObjectNode post, ObjectNode responsible) {
        ObjectNode author = state.find("timelineAuthors", "idAuthor", post.path("idAuthor").asLong());
        return author != null && author.path("idResponsible").asLong(-1) == responsible.path("idResponsible").asLong();
    }

    private static ObjectNode visiblePost(GatewayState state, ObjectNode responsible, long idPost) {
        ObjectNode post = state.find("timelinePosts", "idPost", idPost);
        if (post == null)
            return null;
        for (ObjectNode timeline : followed(state, responsible, false)) {
            if (timeline.path("idTimeline").asLong() == post.path("idTimeline").asLong())
                return post;
        }
        return null;
    }

    /**
     * Ordered like the feed: the timestamp's digits, then the post id.
     */
    private static String pageIndex(JsonNode post) {
        return post.path("timestamp").asText("").replaceAll("[^0-9]", "") + String.format("%08d", post.path("idPost").asLong());
    }

    private static ArrayNode ids(ObjectNode post, String key) {
        JsonNode ids = post.get(key);
        return ids != null && ids.isArray() ? (ArrayNode) ids : post.putArray(key);
    }

    private static boolean isReadBy(ObjectNode post, long idResponsible) {
        return contains(post.path("readBy"), idResponsible);
    }

    private static JsonNode answerOf(GatewayState state, long idSurveyDocument, long idResponsible) {
        for (JsonNode answer : state.list("timelineSurveyAnswers")) {
            if (answer.path("idSurveyDocument").asLong() == idSurveyDocument && answer.path("idResponsible").asLong() == idResponsible)
                return answer;
        }
        return null;
    }

    private static LocalDate dueDate(JsonNode survey) {
        return LocalDate.now().plusDays(survey.path("dueInDays").asLong(0));
    }

    private static boolean isPending(GatewayState state, ObjectNode post, long idResponsible) {
        JsonNode survey = post.path("contentJSON").path("content");
        return answerOf(state, survey.path("idSurveyDocument").asLong(), idResponsible) == null && !dueDate(survey).isBefore(LocalDate.now());
    }

    private static String searchText(GatewayState state, ObjectNode post) {
        JsonNode content = post.path("contentJSON");
        StringBuilder text = new StringBuilder(content.path("postTitle").asText("")).append(' ').append(content.path("postSearch").asText(""));
        for (JsonNode field : content.path("fields"))
            text.append(' ').append(field.path("fieldName").asText("")).append(' ').append(field.path("fieldContent").asText(""));
        text.append(' ').append(content.path("content").path("name").asText("")).append(' ').append(content.path("content").path("description").asText(""));
        ObjectNode author = state.find("timelineAuthors", "idAuthor", post.path("idAuthor").asLong());
        if (author != null)
            text.append(' ').append(author.path("authorName").asText(""));
        return plain(text.toString());
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Media names in the content (album files, news attachments, file fields, survey images) become
     * the URLs they are served at.
     */
    private static void withMediaURLs(ServiceCall call, JsonNode node) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = object.get(name);
                boolean file = name.equals("fieldContent") && object.path("fieldType").asText("").equals("file");
                if (value.isTextual() && (file || name.equals("mediaURL") || name.equals("thumbnailURL") || name.equals("image") || name.equals("thumbnail")))
                    object.put(name, media(call, value.asText()));
                else
                    withMediaURLs(call, value);
            }
        } else if (node.isArray()) {
            for (JsonNode item : node)
                withMediaURLs(call, item);
        }
    }

    private static String media(ServiceCall call, String name) {
        return name.isEmpty() || name.startsWith("http") ? name : MediaStore.url(call.baseAddress(), name);
    }

    private static boolean contains(JsonNode array, long value) {
        for (JsonNode item : array) {
            if (item.asLong(Long.MIN_VALUE) == value)
                return true;
        }
        return false;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode item : array) {
            if (item.asText("").equals(value))
                return true;
        }
        return false;
    }
}
