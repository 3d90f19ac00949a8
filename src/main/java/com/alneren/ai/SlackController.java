/*
 * Connects AI controllers to Slack conversations: each controller is bound to a workspace resource
 * and a channel name, and one Monitor per workspace opens the event connection. The Monitor
 * acknowledges each envelope and hands app mentions and button clicks, each on a new thread, to
 * the controller configured for that channel. The builder classes turn the AI reply text into
 * Slack block JSON: code fences become preformatted text, markdown pipe tables become table
 * blocks, <button> tags become action buttons, and the rest becomes rich text with bold and links.
 * The descriptor's refresh shuts down every running monitor and rebuilds them from the current
 * configuration.
 */
package com.alneren.ai;

import com.alneren.Configuration;
import com.alneren.notifications.Notification;
import com.alneren.resources.Resource;
import com.alneren.resources.SlackResource;

import hudson.Extension;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.util.ListBoxModel;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Adds a {@link Controller} implementation which watches a slack conversation and generates AI chat responses.
 * Requires a {@link SlackResource} to send/receive the slack events, and includes all of the standard AI controller capabilities.
 */
public class SlackController extends Controller {
    /**
     * Shared by the Monitor and descriptor classes, which log startup, shutdown, duplicate-channel
     * and send failures here.
     */
    private static final Logger LOGGER = Logger.getLogger( SlackController.class.getName() );
    /**
     * Workspace is the name of the SlackResource that Monitor.create looks up; channel is kept
     * without a leading '#' so it can be compared with the names returned by conversations.info.
     */
    private String workspace;
    private String channel;

    /**
     * Creates a new instance of the controller with no fields set
     */
    public SlackController() {
        // Empty strings rather than null, so getConfig and the descriptor's monitor map never see
        // a null workspace or channel.
        workspace = "";
        channel = "";
    }

    /**
     * Creates an instance of the controller from a JSON configuration object
     * @param config current controller configuration settings
     */
    public SlackController(JSONObject config) {
        super( config );
        // optString yields an empty string when the key is absent, so a config without these keys
        // gives empty fields rather than null.
        workspace = config.optString( "workspace" );
        // Normalises user input, e.g. "#support" is stored as "support".
        channel = cleanChannel( config.optString( "channel" ) );
    }

    /**
     * Creates an instance of the controller from the configuration settings in the web portal
     * @param name The name of the controller
     * @param workspace The slack workspace resource name
     * @param channel The slack channel name
     * @param assistantId The assistant ID alias to use
     * @param instructions Instructions to the AI on how to respond to messages (Optional)
     * @param sourceJobs One or more Alneren jobs which insert into or update the data source (Optional)
     * @param runnableJobs One or more jobs (Alneren or Jenkins) which can be run by the AI (Optional)
     * @param vectorStores One or more vector stores to index for File Search (Optional)
     * @param allowNewTables If true, the AI can create its own tables (Optional)
     * @param directJob A single job to be run directly when a user sends a chat message (Optional)
     */
    @DataBoundConstructor
    public SlackController(String name, String workspace, String channel, String assistantId, String instructions, List<Object> sourceJobs, List<Object> runnableJobs, List<Object> vectorStores, boolean allowNewTables, String directJob) {
        super( name, assistantId, instructions, sourceJobs, runnableJobs, vectorStores, allowNewTables, directJob );
        this.workspace = workspace;
        this.channel = cleanChannel( channel );
    }

    /**
     * The name of the slack workspace
     * @return workspace
     */
    public String getWorkspace() { return workspace; }

    /**
     * The name of the slack channel
     * @return channel
     */
    public String getChannel() { return channel; }

    /**
     * Adds the Slack fields to the base configuration through the callback, so the JSON
     * constructor above can read them back under the same keys.
     */
    @Override
    public JSONObject getConfig() {
        return super.getConfig( config -> {
            config.put( "workspace", workspace );
            config.put( "channel", channel );
        } );
    }

    /**
     * Null becomes "", and only one leading '#' is removed, so "##ops" becomes "#ops".
     */
    private static String cleanChannel(String channel) {
        if( channel == null )
            return "";
        else if( channel.startsWith( "#" ) )
            return channel.substring( 1 );
        else
            return channel;
    }

    /**
     * Wraps one JSONArray and appends elements to it; child builders wrap arrays nested inside
     * this one, so anything written through a child shows up in the root's toString output.
     */
    private static class BlockBuilder {

        private final JSONArray elements;

        public BlockBuilder() {
            this( new JSONArray() );
        }

        private BlockBuilder(JSONArray elements) {
            this.elements = elements;
        }

        public String toString() {
            return elements.toString();
        }

        /**
         * Unlike the three-argument add, this returns a builder for the new block's "elements"
         * array, so chained calls go one level deeper rather than staying at this level.
         */
        public BlockBuilder add(String type) {
            return addWithNamedElements( type, "elements" );
        }

        /**
         * The new block and its child array are fetched back from their container after insertion,
         * so the returned builder writes into the instances actually held in the tree.
         */
        public BlockBuilder addWithNamedElements(String type, String elementsName) {
            int index = elements.size();
            elements.add( new JSONObject() );
            JSONObject block = elements.getJSONObject( index );
            block.put( "type", type );
            block.put( elementsName, new JSONArray() );
            return new BlockBuilder( block.getJSONArray( elementsName ) );
        }

        /**
         * Skipping empty text means the empty gaps between adjacent markdown matches add no empty
         * text elements.
         */
        public BlockBuilder addText(String text) {
            if( text.isEmpty() )
                return this;
            else
                return add( "text", "text", text );
        }

        public BlockBuilder addLink(String text, String url) {
            if( url.isEmpty() )
                return addText( text );
            url = url.replace( " ", "%20" );
            if( !url.contains( "://" ) ) {
                String host = Notification.frontendUrl();
                if( host != null ) {
                    if( url.startsWith( "/" ) )
                        url = url.substring( 1 );
                    if( !host.endsWith( "/" ) )
                        host += "/";
                    url = host + url;
                }
            }
            // The three-argument add returns this, so last() is the link element just appended,
            // which receives its display text.
            add( "link", "url", url );
            last().put( "text", text );
            return this;
        }

        /**
         * The button label is also what onAction later reads back from the action's text object as
         * the user's message.
         */
        public BlockBuilder addButton(String value) {
            JSONObject text = new JSONObject();
            text.put( "type", "plain_text" );
            text.put( "text", value );
            add( "button", "text", text );
            return this;
        }

        /**
         * First rewrites [text](url) as [[url|text]], then scans for **bold** or [[url|text]]
         * runs. For example "See [docs](/d) **now**" yields text "See ", a link to /d titled
         * "docs", text " ", and bold "now"; all other markdown stays as literal text.
         */
        public BlockBuilder addMarkdown(String text) {
            text = text.replaceAll( "\\[(.+?)\\]\\((.+?)\\)", "[[$2|$1]]" );
            JSONObject bold = new JSONObject();
            bold.put( "bold", true );
            // Bold content excludes '*' and '<' and must have at least one character, so "****" is
            // not treated as bold.
            Pattern pattern = Pattern.compile( "\\*\\*([^*<]+)\\*\\*|\\[\\[(.+?)\\|(.+?)\\]\\]" );
            Matcher match = pattern.matcher( text );
            int lastMatch = 0;
            while( match.find() ) {
                addText( text.substring( lastMatch, match.start() ) );
                String boldText = match.group( 1 );
                String linkUrl = match.group( 2 );
                String linkText = match.group( 3 );
                // Groups 2 and 3 are set only when the link alternative matched, and group 1 only
                // for the bold one.
                if( linkText != null && linkUrl != null )
                    addLink( linkText, linkUrl );
                else if( boldText != null ) {
                    addText( boldText );
                    // boldText is never empty here, so addText did append and last() is that text
                    // element, which gets the bold style.
                    last().put( "style", bold );
                }
                lastMatch = match.end();
            }
            // Flushes whatever follows the last match, or the whole text when nothing matched.
            return addText( text.substring( lastMatch, text.length() ) );
        }

        public BlockBuilder addUser(String userId) {
            return add( "user", "user_id", userId );
        }

        /**
         * Each row is a bare JSONArray inside the table's "rows" array. Every call to the returned
         * supplier appends one rich_text cell holding a rich_text_section and returns the section
         * builder, so one get() call produces one cell.
         */
        public Supplier<BlockBuilder> addTableRow() {
            elements.add( new JSONArray() );
            JSONArray rowElements = elements.getJSONArray( elements.size() - 1 );
            BlockBuilder row = new BlockBuilder( rowElements );
            return () -> row.add( "rich_text" ).add( "rich_text_section" );
        }

        /**
         * Adds a leaf element at this level and returns this builder, so these calls chain at the
         * same depth.
         */
        private BlockBuilder add(String type, String key, Object value) {
            JSONObject element = new JSONObject();
            element.put( "type", type );
            element.put( key, value );
            elements.add( element );
            return this;
        }

        /**
         * Callers use this only right after appending, so the array is never empty when it is
         * called.
         */
        protected JSONObject last() {
            return elements.getJSONObject( elements.size() - 1 );
        }

    }

    /**
     * Remembers the current top-level block and its current section so that consecutive pieces of
     * the same kind are merged into one block, while a change of kind starts a new one.
     */
    private static class BlockBuilderRoot extends BlockBuilder {

        private enum BlockType {
            NONE,
            ACTIONS,
            RICH_TEXT,
            RICH_TEXT_SECTION,
            RICH_TEXT_PRE
        }

        /**
         * All four start as null; a null type never equals a constant, so the first using call on
         * a fresh root always creates its block.
         */
        private BlockBuilder subBlock;
        private BlockBuilder subSubBlock;
        private BlockType subBlockType;
        private BlockType subSubBlockType;

        /**
         * Buttons that follow each other share one actions block; any other block in between ends
         * it.
         */
        public BlockBuilder usingActions() {
            if( subBlockType != BlockType.ACTIONS ) {
                subBlock = super.add( "actions" );
                subBlockType = BlockType.ACTIONS;
                subSubBlockType = BlockType.NONE;
            }
            return subBlock;
        }

        /**
         * A rich_text block is reused across sections and preformatted parts until an actions
         * block or a table is started.
         */
        public BlockBuilder usingRichText() {
            if( subBlockType != BlockType.RICH_TEXT ) {
                subBlock = super.add( "rich_text" );
                subBlockType = BlockType.RICH_TEXT;
                subSubBlockType = BlockType.NONE;
            }
            return subBlock;
        }

        /**
         * Reuses the open section; after a preformatted part, a new section is opened inside the
         * same rich_text block.
         */
        public BlockBuilder usingRichTextSection() {
            usingRichText();
            if( subSubBlockType != BlockType.RICH_TEXT_SECTION ) {
                subSubBlock = subBlock.add( "rich_text_section" );
                subSubBlockType = BlockType.RICH_TEXT_SECTION;
            }
            return subSubBlock;
        }

        /**
         * Consecutive code parts go into one preformatted element unless a section was opened in
         * between.
         */
        public BlockBuilder usingRichTextPre() {
            usingRichText();
            if( subSubBlockType != BlockType.RICH_TEXT_PRE ) {
                subSubBlock = subBlock.add( "rich_text_preformatted" );
                subSubBlockType = BlockType.RICH_TEXT_PRE;
            }
            return subSubBlock;
        }
        
        /**
         * Every table is a new block, and both types are reset to NONE so the next using call
         * starts a fresh block after the table instead of writing into an earlier one. The column
         * settings go on the table block itself.
         */
        public BlockBuilder usingTable(Object[] settings) {
            subBlock = super.addWithNamedElements( "table", "rows" );
            subBlockType = BlockType.NONE;
            subSubBlockType = BlockType.NONE;
            last().put( "column_settings", settings );
            return subBlock;
        }

        /**
         * The text is processed in stages: fenced code is split out first, the remaining text is
         * scanned for tables, text outside tables for buttons, and what is left is rendered as
         * markdown.
         */
        public void addGeneric(String content) {
            // A fence must start at the beginning of the text or of a line. The rest of the
            // opening fence line, such as a language tag, is dropped, and group 1 is the code
            // between the fences.
            Pattern codePattern = Pattern.compile( "(?:\r?\n|^)```.*?\n(.*?)\r?\n```(?:\r?\n|$)", Pattern.DOTALL );
            // Trailing spaces after a button tag are consumed, so they do not become a separate
            // text element.
            Pattern buttonPattern = Pattern.compile( "<button>(.*?)</button> *" );
            extractPattern( content, codePattern, code ->
                    usingRichTextPre().addText( code )
            , notCode -> extractTables( notCode, this, notTable ->
                    extractPattern( notTable, buttonPattern, button ->
                            usingActions().addButton( button )
                    , markdown ->
                            usingRichTextSection().addMarkdown( markdown )
                    )
            ) );
        }

        /**
         * Alternates between the text around matches and the matched group 1. For example
         * "a<button>Yes</button> b" gives text "a", button "Yes", then text "b". Empty gaps are
         * skipped, so an empty input produces no calls.
         */
        private static void extractPattern(String text, Pattern pattern, Consumer<String> patternConsumer, Consumer<String> textConsumer) {
            Matcher patternMatcher = pattern.matcher( text );
            int textStart;
            for( textStart = 0; patternMatcher.find( textStart ); textStart = patternMatcher.end() ) {
                int textEnd = patternMatcher.start();
                if( textStart < textEnd )
                    textConsumer.accept( text.substring( textStart, textEnd ) );
                patternConsumer.accept( patternMatcher.group( 1 ) );
            }
            if( textStart < text.length() )
                textConsumer.accept( text.substring( textStart ) );
        }

        /**
         * Finds markdown pipe tables by their delimiter row, takes the line above as the header,
         * passes the text between tables to textConsumer and builds each table on root.
         */
        private static void extractTables(String text, BlockBuilderRoot root, Consumer<String> textConsumer) {
            // Trims the line, strips the outer pipes, splits on '|' and rejoins cells ending in a
            // backslash. For example "| a\| b | c |" gives the cells " a| b " and " c ".
            Function<String, List<String>> tableRowFromLine = rowLine -> {
                rowLine = rowLine.trim();
                if( rowLine.startsWith( "|" ) )
                    rowLine = rowLine.substring( 1 );
                if( rowLine.endsWith( "|" ) )
                    rowLine = rowLine.substring( 0, rowLine.length() - 1 );
                List<String> row = new ArrayList<>(Arrays.asList( rowLine.split( "\\|" ) ));
                // The inner loop can merge several escaped pipes into one cell, and the bound
                // keeps i + 1 valid after each merge.
                for( int i = 0; i + 1 < row.size(); i++ ) {
                    while( row.get( i ).endsWith( "\\" ) && i + 1 < row.size() ) {
                        String rowData = row.get( i );
                        rowData = rowData.substring( 0, rowData.length() - 1 );
                        rowData += "|" + row.get( i + 1 );
                        row.remove( i + 1 );
                        row.set( i, rowData );
                    }
                }
                return row;
            };
            // Alignment comes from the delimiter cells: ":--" is left, ":-:" center, "--:" right,
            // and "---" gives a setting with no align key.
            BiConsumer<List<List<String>>, List<String>> tableBlockGenerator = (tableRows, delimiters) -> {
                Object[] settings = delimiters.stream().map( cell -> {
                    cell = cell.trim();
                    if( cell.startsWith( ":" ) )
                        return cell.endsWith( ":" ) ? "center" : "left";
                    else
                        return cell.endsWith( ":" ) ? "right" : "";
                } ).map( align -> {
                    JSONObject setting = new JSONObject();
                    if( !align.isEmpty() )
                        setting.put( "align", align );
                    return setting;
                } ).toArray();
                BlockBuilder tableBuilder = root.usingTable( settings );
                tableRows.forEach( row -> {
                    Supplier<BlockBuilder> rowBuilder = tableBuilder.addTableRow();
                    // The delimiter row fixes the column count: shorter rows are padded with empty
                    // cells, and extra cells in longer rows are dropped.
                    int headerSize = delimiters.size();
                    for( int i = 0; i < headerSize; i++ ) {
                        String cell = i < row.size() ? row.get( i ) : "";
                        rowBuilder.get().addMarkdown( cell.trim() );
                    }
                } );
            };
            // Matches delimiter rows with or without outer pipes, such as "|---|:-:|" or "--- |
            // ---:".
            Pattern tableDelimPattern = Pattern.compile( "^\\s*((\\|\\s*:?-+:?\\s*)+\\|?|(:?-+:?\\s*\\|\\s*)+(:?-+:?)?)\\s*$" );
            String[] lines = text.split( "\n" );
            int startSpan = 0;
            for( int j = 0; j < lines.length; j++ ) {
                // j > startSpan keeps the header line inside the text not yet consumed, so the
                // last row of a previous table cannot serve as a header.
                if( j > startSpan && tableDelimPattern.matcher( lines[j] ).matches() ) {
                    List<String> header = tableRowFromLine.apply( lines[j - 1] );
                    List<String> delim = tableRowFromLine.apply( lines[j] );
                    // If the column counts differ, the lines are not treated as a table and stay
                    // part of the surrounding text.
                    if( header.size() == delim.size() ) {
                        // Text before the header is flushed first. It may be empty, in which case
                        // the downstream extractPattern does nothing.
                        String span = String.join( "\n", Arrays.copyOfRange( lines, startSpan, j - 1 ) );
                        textConsumer.accept( span.trim() );
                        List<List<String>> rows = new ArrayList<>();
                        rows.add( header );
                        // Body rows run until a blank line, a line starting with '>' or the end of
                        // the text, and j is left on the last row consumed.
                        for( ; j + 1 < lines.length; j++ ) {
                            String line = lines[j + 1].trim();
                            if( line.isEmpty() || line.startsWith( ">" ) )
                                break;
                            rows.add( tableRowFromLine.apply( line ) );
                        }
                        tableBlockGenerator.accept( rows, delim );
                        // The next text span starts after the last table row.
                        startSpan = j + 1;
                    }
                }
            }
            // Flushes the text after the last table, or all of the text if no table was found.
            String span = String.join( "\n", Arrays.copyOfRange( lines, startSpan, lines.length ) );
            textConsumer.accept( span.trim() );
        }

    }

    /**
     * Holds one Slack connection per workspace. channels maps configured channel names to
     * controllers, channelNames caches Slack channel IDs to names, and userId is the bot's own
     * user ID.
     */
    private static class Monitor {
        private final SlackResource slack;
        private final Map<String, SlackController> channels;
        private final Map<String, String> channelNames;
        private final String userId;
        private final Closeable connection;

        /**
         * Returns null after logging if the resource lookup, auth.test or the connection fails, so
         * callers must check the result.
         */
        public static Monitor create(String workspace) {
            try {
                return new Monitor( Resource.get( workspace, SlackResource.class ) );
            } catch( Exception e ) {
                LOGGER.log( Level.SEVERE, "Slack monitor failed to start", e );
                return null;
            }
        }

        /**
         * userId is set from auth.test before the event connection is opened with eventHandler as
         * its callback.
         */
        public Monitor(SlackResource slack) throws Exception {
            this.slack = slack;
            this.channels = new HashMap<>();
            this.channelNames = new HashMap<>();
            userId = slack.executeCommand( "auth.test" ).getString( "user_id" );
            connection = slack.openEventConnection( this::eventHandler );
        }

        /**
         * Within one workspace the first controller for a channel name wins; later ones are logged
         * and ignored.
         */
        public void addController(SlackController controller) {
            String channel = controller.channel;
            if( channels.containsKey( channel ) )
                LOGGER.log( Level.SEVERE, "Slack channel used more than once: #" + channel );
            else
                channels.put( channel, controller );
        }

        private void shutdown() {
            try {
                connection.close();
            } catch( Exception e ) {
                LOGGER.log( Level.WARNING, "Slack monitor failed to close", e );
            }
        }

        /**
         * Returns an acknowledgement containing the envelope_id for every message that has one,
         * including types it ignores, and null otherwise. Real work runs on new threads, so this
         * method returns the acknowledgement without waiting for the AI reply.
         */
        private String eventHandler(JSONObject message) {
            String envelopeId = message.optString( "envelope_id", null );
            if( envelopeId != null ) {
                String messageType = message.optString( "type" );
                JSONObject payload = message.optJSONObject( "payload" );
                String payloadType = payload != null ? payload.optString( "type" ) : null;
                if( "events_api".equals( messageType ) && "event_callback".equals( payloadType ) ) {
                    JSONObject event = payload.optJSONObject( "event" );
                    String eventType = event != null ? event.optString( "type" ) : null;
                    // Only app_mention events are handled; other event types are acknowledged and
                    // dropped.
                    if( "app_mention".equals( eventType ) )
                        new Thread( () -> onMention( event ) ).start();
                } else if( "interactive".equals( messageType ) && "block_actions".equals( payloadType ) ) {
                    JSONArray actions = payload.optJSONArray( "actions" );
                    if( actions != null && !actions.isEmpty() ) {
                        // Only the first action of a block_actions payload is used.
                        JSONObject action = actions.getJSONObject( 0 );
                        new Thread( () -> onAction( action, payload ) ).start();
                    }
                }
                JSONObject ack = new JSONObject();
                ack.put( "envelope_id", envelopeId );
                return ack.toString();
            }
            return null;
        }

        /**
         * thread_ts falls back to ts, so a top-level mention starts a thread under itself. Events
         * missing any of the four fields are ignored. Processing runs under the job content lock
         * and the system ACL context, both released when the try block ends, and controller or I/O
         * errors go back to the user as an ephemeral message.
         */
        private void onMention(JSONObject event) {
            String channel = event.optString( "channel", null );
            String user = event.optString( "user", null );
            String text = event.optString( "text", null );
            String thread = event.optString( "thread_ts", event.optString( "ts", null ) );
            if( channel != null && thread != null && user != null && text != null ) {
                try( Closeable lock = JobContent.lock( false ); ACLContext context = ACL.as2( ACL.SYSTEM2 ) ) {
                    SlackController controller = getController( channel );
                    if( controller != null ) {
                        // The session is keyed by thread, user and "slack", so each user's
                        // conversation in a thread keeps its own state.
                        ControllerSession session = ControllerSession.get( thread, user, "slack" );
                        // The callback posts each response into the same thread, addressed to the
                        // user who wrote the message.
                        controller.processMessage( cleanInput( text ), session, response -> postMessage( channel, thread, user, response ) );
                    } else
                        throw new ControllerImpl.ControllerException( "I am not configured to reply in this channel." );
                } catch( ControllerImpl.ControllerException | IOException e ) {
                    postEphemeral( channel, thread, user, e.getMessage() );
                }
            }
        }

        /**
         * Turns a button click into a synthetic mention event: the button label becomes the
         * message text, posted in the clicked message's thread, so it follows the same path as a
         * typed message.
         */
        private void onAction(JSONObject action, JSONObject payload) {
            String type = action.optString( "type" );
            JSONObject text = action.optJSONObject( "text" );
            JSONObject channel = payload.getJSONObject( "channel" );
            JSONObject user = payload.getJSONObject( "user" );
            JSONObject message = payload.getJSONObject( "message" );
            if( "button".equals( type ) && channel != null && user != null && message != null ) {
                JSONObject event = new JSONObject();
                event.put( "text", text.optString( "text", null ) );
                event.put( "channel", channel.optString( "id", null ) );
                event.put( "user", user.optString( "id", null ) );
                event.put( "thread_ts", message.optString( "thread_ts", message.optString( "ts", null ) ) );
                onMention( event );
            }
        }

        private String cleanInput(String text) {
            String userReference = String.format( "<@%s>", userId );
            return text.replace( userReference, "" ).trim();
        }

        /**
         * The reply starts with a mention of the user and a space. Because addGeneric reuses the
         * open section, leading markdown continues on the same line, while leading code, tables or
         * buttons start new blocks. Send failures are only logged.
         */
        private void postMessage(String channel, String thread, String user, String text) {
            try {
                BlockBuilderRoot blocks = new BlockBuilderRoot();
                blocks.usingRichTextSection().addUser( user ).addText( " " );
                blocks.addGeneric( text );
                slack.executeCommand( "chat.postMessage", "channel", channel, "thread_ts", thread, "blocks", blocks );
            } catch( SlackResource.SlackAPIException | IOException e ) {
                LOGGER.log( Level.SEVERE, "Slack response could not be sent", e );
            }
        }

        /**
         * The text is added as a single plain text element, without markdown, table or button
         * parsing.
         */
        private void postEphemeral(String channel, String thread, String user, String text) {
            try {
                BlockBuilderRoot blocks = new BlockBuilderRoot();
                blocks.usingRichTextSection().addText( text );
                slack.executeCommand( "chat.postEphemeral", "channel", channel, "thread_ts", thread, "user", user, "blocks", blocks );
            } catch( SlackResource.SlackAPIException | IOException e ) {
                LOGGER.log( Level.SEVERE, "Slack response could not be sent", e );
            }
        }

        /**
         * Slack events carry channel IDs, but controllers are keyed by channel name. The name is
         * looked up once with conversations.info and cached, even for channels that have no
         * controller. API errors return null without caching, so onMention answers that the
         * channel is not configured.
         */
        private SlackController getController(String channel) {
            String channelName = channelNames.get( channel );
            if( channelName != null )
                return channels.get( channelName );
            try {
                JSONObject channelInfo = slack.executeCommand( "conversations.info", "channel", channel );
                if( channelInfo == null )
                    return null;
                JSONObject channelObject = channelInfo.optJSONObject( "channel" );
                if( channelObject == null )
                    return null;
                channelName = channelObject.optString( "name" );
                channelNames.put( channel, channelName );
                return channels.get( channelName );
            } catch( SlackResource.SlackAPIException | IOException e ) {
                return null;
            }
        }

    }

    /**
     * Descriptor for the slack controller, which also manages the slack monitors for the configured workspaces
     */
    @Extension
    public static class ControllerDescriptor extends hudson.model.Descriptor<Controller> implements Controller.Refreshable {

        /**
         * Monitors currently running; refresh replaces the whole list.
         */
        private List<Monitor> monitors;

        {
            monitors = new ArrayList<>();
        }

        /**
         * Set the name of this controller class for the configuration screen
         * @return the displayed class name
         */
        @Override
        public String getDisplayName() {
            return "Slack Assistant";
        }

        /**
         * Gets the list of available slack resources to populate the workspace field
         * @return list of slack resources
         */
        @SuppressWarnings( "unused" )
        public ListBoxModel doFillWorkspaceItems() {
            // Offers every configured SlackResource name as a choice for the workspace field.
            ListBoxModel items = new ListBoxModel();
            Configuration.get().getResourceNames( SlackResource.class ).forEach( items::add );
            return items;
        }

        /**
         * Existing connections are closed before new ones are opened. monitorMap lasts for one
         * refresh and records a null for a workspace whose monitor failed, so each workspace is
         * tried at most once per refresh and its controllers are skipped.
         */
        @Override
        public void refresh(Configuration configuration) {
            monitors.forEach( Monitor::shutdown );
            monitors.clear();
            Map<String, Monitor> monitorMap = new HashMap<>();
            configuration.getAiControllers().stream()
                    .filter( SlackController.class::isInstance )
                    .map( SlackController.class::cast )
                    .forEach( controller -> addController( controller, monitorMap ) );
        }

        /**
         * Creates the workspace's monitor on first use and registers the controller on it; later
         * controllers for the same workspace reuse that monitor.
         */
        private void addController(SlackController controller, Map<String, Monitor> monitorMap) {
            String workspace = controller.workspace;
            if( monitorMap.containsKey( workspace ) ) {
                Monitor monitor = monitorMap.get( workspace );
                if( monitor != null )
                    monitor.addController( controller );
            } else {
                Monitor monitor = Monitor.create( workspace );
                monitorMap.put( workspace, monitor );
                if( monitor != null ) {
                    monitors.add( monitor );
                    monitor.addController( controller );
                }
            }
        }

    }

}
