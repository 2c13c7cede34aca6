/*
 * Sends one server command over HTTP and moves it through the State lifecycle, with tick doing the
 * work and the HTTP callback only recording the outcome. Static registries keyed by command type
 * hold the active commands, the queued commands and the handlers. start sends at once only when no
 * command of the same type is active; otherwise the command waits in a per-type queue that
 * processQueue drains from tickAll. tickAll must be called repeatedly: on each call tick parses a
 * received response, notifies listeners and handlers, retries failures up to five attempts, offers
 * a retry prompt, or times the request out. Error codes parsed from the markup response can lead
 * to a re-login and one automatic restart, or to shop suggestions.
 */
package app.command;

import anim.FpsOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.net.HttpCallback;

import app.net.HttpTransaction;

import app.ui3.Language;

import app.battle.TextUtil;

import app.shop2.ItemType;

import app.binding.BooleanProperty;

import app.util2.CharMap;

import app.valratro.BaseRequestBuilder;

import app.valratro.MarkupReader;

import app.valratro.Utf8Text;

import app.asset.HexEncoder;

import app.config.GameConfig;

import app.session.LoginScene2;

import app.render.AppInstance;

import app.render.GameApplication;

import text.StringUtils;

import game.scene.Scene;

import game.scene.SceneManager;

import protocol.Request;
import app.payload.PayloadWriter;

import app.payload.WriterFactory;

import calnenix.scene.dialog.CommandScene;
import calnenix.scene.dialog.ConfirmToRetryCommandScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.SystemMessageDialogScene;
import calnenix.scene.games.GameNotStartedScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.chat.ChatItem;
import calnenix.scene.chat.PrivateMessage;

public abstract class ServerCommand extends BaseRequestBuilder implements HttpCallback {
    /**
     * Read only in the constructor, so it must be set before a command is built to change that
     * command's URL.
     */
    public static boolean useLocalServer=false;
    /**
     * One-shot: the next response handled is treated as failed whatever it contains, and the flag
     * is then cleared.
     */
    public static boolean ignoreNextResponse=false;
    /**
     * Source of serial; each constructed command takes the current value and increments it.
     */
    private static int idCounter;
    /**
     * Mirrors the total size of the activeByType lists and is changed under that map's lock.
     */
    private static int activeCount = 0;
    private static int queuedCount = 0;
    /**
     * Kept equal to activeCount>0 on every register and remove of an active command.
     */
    public final static BooleanProperty anyActivity = new BooleanProperty("ANY_ACTIVITY");

    /**
     * Lists hold only commands that are sending or waiting for a response; a type's list is
     * dropped once it empties, so isActive sees no entry.
     */
    private static final CharMap<ArrayList<ServerCommand>> activeByType=new CharMap<>(32);
    private static final CharMap<ArrayList<ServerCommand>> queuedByType=new CharMap<>(32);
    /**
     * Handlers stay registered across commands of their type until removed or until one returns
     * true from handle.
     */
    private static final CharMap<ArrayList<CommandHandler>> handlersByType=new CharMap<>(64);

    private static final boolean[] reservedCodes=new boolean[128];
    private static final boolean[] silentErrorCodes=new boolean[128];

    static {
        silentErrorCodes[16]=true;
        silentErrorCodes[30]=true;
        silentErrorCodes[33]=true;
        silentErrorCodes[38]=true;
    }

    /**
     * Milliseconds spent in ACTIVE_WAITING_FOR_RESPONSE, summed from GameApplication.msElapsed;
     * reaching 60000 times the request out.
     */
    private int elapsedMs;
    private boolean cancelled;
    /**
     * Limits the restart after a successful re-login to once per command.
     */
    private boolean sessionRetried;
    private int parseMs;
    private boolean silent;
    private long connectStartMs;
    private long responseAtMs;
    private Scene ownerScene;
    public byte[] responseBody;
    private int errorCode;
    public boolean gameEnded;
    /**
     * Compared in onConnectionResult with the reporting transaction, so results from a released or
     * replaced transaction do not change state.
     */
    private volatile HttpTransaction connection;
    public enum State {IDLE, QUEUED, ACTIVE_WAITING_FOR_RESPONSE, RESPONSE_RECEIVED, ERROR_OCCURRED, WAITING_FOR_PLAYER_TO_RETRY_OR_CANCEL, TERMINATED}
    /**
     * Incremented on each ERROR_OCCURRED tick; automatic retries happen only while it stays below
     * 5.
     */
    private int failedAttempts;
    /**
     * When true, execute pushes a CommandScene for commands that need a connection instead of
     * starting them directly.
     */
    private boolean interactive=true;
    protected int sceneMode=110;
    private ArrayList<CommandListener> listeners=new ArrayList<>(1);

    /**
     * Shared by every parse step in this class and by subclasses; each step calls setData again,
     * so one step's position never carries over to the next.
     */
    protected final MarkupReader xmlParser=new MarkupReader();
    /**
     * Written by onConnectionResult and read by tick.
     */
    private volatile State state =State.IDLE;
    public final byte commandType;
    public final int serial;
    protected boolean retryable;
    private String baseUrl;

    public interface CommandTag{
    }

    /**
     * The URL is fixed here from useLocalServer or GameConfig; setServerUrl can replace it later.
     */
    protected ServerCommand(byte commandType) {
        this.commandType = commandType;
        serial=idCounter++;
        retryable=true;
        baseUrl=(useLocalServer?"http://localhost:8080/":GameConfig.getHostUrl())+"servlet/CommandServlet";
    }

    /**
     * Type 0 acts as a wildcard in cancelAllOfType, so this cancels every queued and active
     * command.
     */
    public static void cancelAll(){
        cancelAllOfType((byte)0);
    }

    private void showRetryDialog(){showScene(new ConfirmToRetryCommandScene(this));}

    /**
     * Each queue is copied before iterating because cancel calls removeQueued, which removes from
     * that same list.
     */
    public static void cancelAllOfType(byte commandType){
        for(ArrayList<ServerCommand> list: queuedByType.values()){
            ArrayList<ServerCommand> copy=new ArrayList<>(list);
            for(ServerCommand command: copy){
                if(commandType==0 || commandType==command.commandType){
                    command.cancel();
                }
            }
        }
        // allActive returns a snapshot, so cancel can remove commands from the registry during
        // this loop.
        for(ServerCommand command: allActive()){
            if(commandType==0 || commandType==command.commandType){
                command.cancel();
            }
        }
    }

    /**
     * Clearing connection makes any later result from the closed transaction fail the identity
     * check in onConnectionResult; the response and parser state are dropped with it.
     */
    private void releaseConnection(){
        if(connection!=null){
            connection.close();
            connection=null;
        }
        responseBody=null;
        xmlParser.reset();
    }

    /**
     * Returns the registry's own list for the type, or an empty list when none is active.
     */
    public static List<ServerCommand> activeOfType(int commandType){
        synchronized(activeByType){
            List<ServerCommand> commands= activeByType.get(commandType);
            return commands==null?Collections.EMPTY_LIST:commands;
        }
    }

    /**
     * Ticks a snapshot so a command can remove itself from the registry while ticking, then lets
     * processQueue start queued commands whose type just became free.
     */
    public static void tickAll(){
        for(ServerCommand command: allActive()){
            command.tick();
        }
        processQueue();
    }

    /**
     * Copies under the activeByType lock so callers can iterate without holding it.
     */
    private static ArrayList<ServerCommand> allActive(){
        ArrayList<ServerCommand> list=new ArrayList<>();
        synchronized(activeByType){
            for(ArrayList<ServerCommand> inner: activeByType.values()){
                list.addAll(inner);
            }
        }
        return list;
    }

    /**
     * Runs once per received response from tick: the validity check comes first, then chat
     * extraction, then the subclass's hasPayload, which alone makes the result valid. Any
     * exception leaves it invalid. An invalid result reports through handleFailure unless the
     * command is silent.
     */
    private boolean handleResponse() {
        // Round trip from markActive to this point is stored in FpsOverlay.counters under the type
        // name, which is empty outside debug mode.
        responseAtMs=System.currentTimeMillis();
        FpsOverlay.counters.put(getTypeName(),(int)(responseAtMs-connectStartMs));
        boolean valid=false;
        try{
            MarkupReader.dumpEnabled=skipResponse();
            // hasValidResponse returns true when the response failed, so accepted is its negation;
            // commands that skip parsing accept any 200 response with a body.
            boolean accepted=isParsingEnabled()?!hasValidResponse():true;
            MarkupReader.dumpEnabled=false;
            if(ignoreNextResponse){
                ignoreNextResponse=false;
                accepted=false;
            }
            if(accepted){
                if(isParsingEnabled()){
                    parseChatMessages();
                }
                // A cancelled command is never valid, even when its payload parses.
                if(!cancelled && hasPayload()){
                    valid=true;
                }
            }
        }catch(Throwable t){
            if(SceneManager.debugMode){
                t.printStackTrace();
            }
        }
        if(!valid && !silent){
            handleFailure();
        }
        // Covers parsing plus any failure handling above, since responseAtMs was taken at entry.
        parseMs=(int)(System.currentTimeMillis()-responseAtMs);
        log("RESPONSE="+(valid?"OK":"ERROR"),describeTiming());
        return valid;
    }

    /**
     * Each part is left out while unset, e.g. responseAtMs of 0 drops connectMs and a zero parseMs
     * drops parseMs.
     */
    private String describeTiming(){
		return " "+(responseAtMs==0?"":", connectMs:"+(responseAtMs-connectStartMs))+
               (parseMs==0?"":", parseMs:"+parseMs)+
               (state!=State.RESPONSE_RECEIVED?"":", responseBytes:"+(responseBody==null?"null":responseBody.length))+
               (failedAttempts>0?", failedAttempt:"+failedAttempts:"");
	}

    private String describe(){
        return "Command:"+AppInstance.resolveName(CommandTag.class, commandType,"")+"("+commandType+":"+serial+")"+", active:"+activeCount+", queued:"+queuedCount;
    }
    private static String typeName(int commandType){
        return SceneManager.debugMode?AppInstance.resolveName(CommandTag.class, commandType,""):"";
    }

    /**
     * Copies under the list's lock so a handler can be removed by notifyListeners while the copy
     * is being iterated.
     */
    private CommandHandler[] copyHandlers(){
        ArrayList<CommandHandler> handlers=handlersByType.get(commandType);
        if(handlers==null || handlers.size() == 0){
            return new CommandHandler[0];
        }
        synchronized(handlers){
            CommandHandler[] copy=new CommandHandler[handlers.size()];
            handlers.toArray(copy);
            return copy;
        }
    }

    public static boolean isActive(int commandType){
        synchronized(activeByType){
            ArrayList<ServerCommand> list=activeByType.get(commandType);
            return list!=null && list.size()>0;
        }
    }

    private boolean acceptsGzip(){return true;}

    /** True when the response has no usable request block or reports an error code. */
    private boolean hasValidResponse(){
        xmlParser.setData(responseBody);
        xmlParser.nextEvent();
        boolean hasRequest=xmlParser.isCurrentTag((short)0);
        boolean failed=true;
        if(hasRequest){
            xmlParser.nextEvent();
            if(xmlParser.isCurrentTag((short)1)){
                xmlParser.nextEvent();
                // Text that does not parse as an int defaults to 0 and passes; only a missing tag
                // 3 or a value of -1 fails.
                failed=!xmlParser.isCurrentTag((short)3) || StringUtils.parseIntOrDefault(xmlParser.readText(),0)==-1;
            }else{
                failed=!xmlParser.isCurrentTag((short)6);
            }
            if(!failed){
                boolean end=false;
                boolean errorEvent=false;
                // Ends once closing tag 0 has been seen and then either a tag 195 has
                // appeared or event 1 has been read. Event 1 before closing tag 0 ends it as failed.
                while(!end || !errorEvent && !failed){
                    int c=xmlParser.nextEvent();
                    if(xmlParser.matchesTag(c,(short)195)){
                        failed=true;
                        continue;
                    }
                    if(xmlParser.isTagEnd(c,(short)0)){
                        end=true;
                        continue;
                    }
                    if(c==1){
                        errorEvent=true;
                        if(!end){
                            failed=true;
                            break;
                        }
                    }
                }
            }
        }
        return failed;
    }

    private boolean skipResponse(){
        if(SceneManager.debugMode){
            isParsingEnabled();
        }
        return false;
    }

    /**
     * Scans the tag 6 block for tag 195 entries; each one overwrites errorCode and message, so the
     * last entry wins. The loop ends at the closing tag 6 or at event 1.
     */
    private String parseErrorMessage(){
        if(responseBody==null){
            return null;
        }
        String message=null;
        xmlParser.setData(responseBody);
        if(xmlParser.skipToTagAt((short)6,2)){
            while(true){
                int c=xmlParser.nextEvent();
                if(xmlParser.matchesTag(c,(short)195)){
                    errorCode=xmlParser.getIntAttr((short)3);
                    // Codes outside 0..75 ignore the server text and use text 0.
                    if(errorCode<0 || errorCode>75){
                        message=getText(0);
                    }else{
                        message=xmlParser.getStringAttr((short)15);
                        // Code 1 with a server message uses that message as is. Otherwise the
                        // local text for the code is merged in: with text "Failed: #" and server
                        // message "timeout", the result is "Failed: timeout". Text without # gets
                        // the message appended on a new line, unless the message is blank.
                        if(errorCode!=1 || message==null){
                            String text=getText(errorCode);
                            if(message!=null){
                                if(text.contains("#")){
                                    message=StringUtils.replaceAll(text,"#", message);
                                }else{
                                    if(message.trim().length()>0){
                                        message=text+"\n"+message;
                                    }else{
                                        message=text;
                                    }
                                }
                            }else{
                                message=text;
                            }
                        }
                    }
                    // Code 55 sets the session-expired flag that handleFailure later uses to start
                    // a re-login.
                    if(errorCode==55){
                        canvas.sessionExpired=true;
                    }
                    // Code 71 marks gameEnded and copies the message into whichever of the two
                    // game scenes is open.
                    if(errorCode==71){
                        gameEnded=true;
                        if(message==null){
                            message= getText(71);
                        }
                        InGameScene inGameScene=(InGameScene) SceneManager.findScene(InGameScene.class);
                        if(inGameScene!=null){
                            inGameScene.getGame().setStatusText(message);
                        }
                        GameNotStartedScene notStartedScene=(GameNotStartedScene) SceneManager.findScene(GameNotStartedScene.class);
                        if(notStartedScene!=null){
                            notStartedScene.getGame().setStatusText(message);
                        }
                    }
                    continue;
                }
                if(xmlParser.isTagEnd(c,(short)6)){
                    break;
                }
                if(c== 1){
                    break;
                }
            }
        }
        return message;
    }

    /**
     * Collects every tag 198 in the response into PrivateMessage items with fixed sender fields.
     * Collection stops at the closing tag 1, the closing tag 0, or event 1. The sorted list is
     * shown in one SystemMessageDialogScene, pushed through SceneManager.addPreUpdateTask rather
     * than directly from here.
     */
    private void parseChatMessages(){
        xmlParser.setData(responseBody);
        xmlParser.nextEvent();
        if(xmlParser.isCurrentTag((short)0)){
            final ArrayList<PrivateMessage> messages=new ArrayList<>(0);
            boolean end=false;
            while(!end){
                int c=xmlParser.nextEvent();
                if(xmlParser.matchesTag(c,(short)198)){
                    PrivateMessage item=new PrivateMessage();
                    item.id=xmlParser.getLongAttr((short)3);
                    item.flags.id =-1;
                    item.flags.name = "Admin";
                    item.flags.tag ="UW";
                    item.text=xmlParser.getStringAttr((short)15);
                    item.time=xmlParser.getLongAttr((short)2);
                    item.uiData=xmlParser.getStringAttr((short)202);
                    messages.add(item);
                    continue;
                }
                if(xmlParser.isTagEnd(c,(short)1) ||
                   xmlParser.isTagEnd(c,(short)0) ||
                   c== 1){
                    end=true;
                }
            }
            if(messages.size()>0){
                Collections.sort(messages, ChatItem.BY_ID);
                SceneManager.addPreUpdateTask(new Runnable(){
                    @Override
                    public void run(){
                        SceneManager.pushScene(new SystemMessageDialogScene(messages));
                    }
                });
            }
        }
    }
    private void log(String text, String additionalInfo){
        if(SceneManager.debugMode){
            System.err.println("["+TextUtil.formatTime(System.currentTimeMillis())+"] "+describe()+" "+text+(additionalInfo!=null?" "+additionalInfo:""));
        }
    }
    /**
     * While any type 20 command is active, nothing queued starts. Otherwise the oldest queued
     * command of each idle type starts; removeQueued puts it back to IDLE first, which start
     * requires.
     */
    private static void processQueue(){
        if(isActive(20)){
            return;
        }
        for(ArrayList<ServerCommand> list: queuedByType.values()){
            if(list.size()>0){
                ServerCommand command=list.get(0);
                if(!isActive(command.commandType)){
                    command.removeQueued();
                    command.start();
                }
            }
        }
    }
    /**
     * Safe to call when not registered: the count drops only if this command was actually in the
     * list.
     */
    private void removeActive(){
        synchronized(activeByType){
            ArrayList<ServerCommand> list=activeByType.get(commandType);
            if(list!=null){
                if(list.remove(this)){
                    activeCount--;
                }
                if(list.size()==0){
                    activeByType.remove(commandType);
                }
            }
            anyActivity.setBoolean(activeCount>0);
        }
    }
    /**
     * Only sets IDLE when the type has a queue list; the log reports whether this command was
     * found in it.
     */
    private void removeQueued(){
        boolean present;
        ArrayList<ServerCommand> list=queuedByType.get(commandType);
        if(list!=null){
            present=list.remove(this);
            if(present){
                queuedCount--;
            }
            if(list.size()==0){
                queuedByType.remove(commandType);
            }
            setState(State.IDLE);
        }else{
            present=false;
        }
        log("Q-REMOVED:"+present, null);
    }

    public static void removeHandler(byte commandType, CommandHandler handler){
        ArrayList<CommandHandler> list=handlersByType.get(commandType);
        if(list!=null){
            list.remove(handler);
            if(list.size()==0){
                handlersByType.remove(commandType);
            }
        }
    }

    private void showRetryPrompt(){showRetryDialog();}

    /**
     * Leaves the active registry and drops the connection and the counters. failedAttempts is
     * zeroed too, so tick saves and restores it around a retry.
     */
    private void resetState(State state){
        removeActive();
        releaseConnection();
        errorCode=0;
        cancelled=false;
        setState(state);
        elapsedMs=0;
        failedAttempts=0;
    }

    /**
     * Clears the registries, the counts and all handlers without cancelling or closing the
     * commands that were in them.
     */
    public static void resetAll(){
        handlersByType.clear();
        activeCount=0;
        activeByType.clear();
        anyActivity.setBoolean(activeCount>0);
        queuedCount=0;
        queuedByType.clear();
    }

    /**
     * Types 20, 21, 12 and 31 never re-login. The listener restarts this command once after a
     * successful login. Otherwise it sets the session-expired flag again and shows the error.
     */
    private void tryRelogin(){
        if(cancelled) return;
        byte t=commandType;
        if(t==20 ||
           t==21 ||
           t==12 ||
           t==31){
            return;
        }
        canvas.sessionExpired=false;
        CommandListener listener=new CommandListener(){
            @Override
            public void onResult(boolean success){
                if(success && !sessionRetried){
                    sessionRetried=true;
                    resetState(State.IDLE);
                    start();
                }else{
                    canvas.sessionExpired=true;
                    String message=getErrorMessage();
                    showError(message);
                }
            }
        };
        // Joins an in-flight type 20 command with the same login type and credentials (compared
        // ignoring case) instead of starting a second login; the cast requires every active type
        // 20 command to be a LoginScene2.
        for(ServerCommand command: activeOfType(20)){
            LoginScene2 login=(LoginScene2)command;
            if(login.loginType!=canvas.settings.getLoginType()){
                continue;
            }
            if(login.params.username.equalsIgnoreCase(canvas.settings.username)&&
               login.params.password.equalsIgnoreCase(canvas.settings.password)){
                login.addListener(listener);
                return;
            }
        }
        LoginScene2.LoginParams request=new LoginScene2.LoginParams();
        request.rememberMe=false;
        request.goToGames=false;
        request.addCallback(listener);
        LoginScene2.login(request);
    }

    /**
     * Adds without a duplicate check, so each call must be balanced by removeActive.
     */
    private void registerActive(){
        synchronized(activeByType){
            ArrayList<ServerCommand> list=activeByType.get(commandType);
            if(list==null){
                list=new ArrayList<>();
                activeByType.put(commandType,list);
            }
            list.add(this);
            activeCount++;
            anyActivity.setBoolean(activeCount>0);
        }
    }

    /**
     * Duplicates are allowed; a handler added twice is called twice per result.
     */
    public static void registerHandler(byte commandType, CommandHandler handler){
        ArrayList<CommandHandler> list=handlersByType.get(commandType);
        if(list==null){
            list=new ArrayList<>(4);
            handlersByType.put(commandType,list);
        }
        list.add(handler);
    }

    /**
     * Queues are FIFO per type, and processQueue always takes index 0.
     */
    private void enqueue(){
        setState(State.QUEUED);
        ArrayList<ServerCommand> list=queuedByType.get(commandType);
        if(list==null){
            list=new ArrayList<>();
            queuedByType.put(commandType,list);
        }
        list.add(this);
        queuedCount++;
        log("Q-ADDED", null);
    }

    /**
     * Runs at most once per command: a terminated or already cancelled command is ignored. The
     * queued-or-active branch is chosen before the state is changed, and listeners always receive
     * false.
     */
    public void cancel(){
        if(state!=State.TERMINATED && !cancelled){
            closeOwnerScene();
            cancelled=true;
            log("CANCEL-"+(isQueued()?"Q":"ACTIVE"), describeTiming());
            releaseConnection();
            if(isQueued()){
                removeQueued();
            }else{ //isActive
                removeActive();
            }
            if(!silent){
                handleFailure();
            }
            notifyListeners(false);
            setState(State.TERMINATED);
        }
    }

    protected void showDialog(String text, String tag){
        SceneManager.pushScene(new DialogScene(text, tag));
    }

    /**
     * Pushes only when no scene of the same class is already stacked. Only then is the command
     * reset to IDLE, so the dialog can start it again.
     */
    protected void showScene(DialogScene scene){
        closeOwnerScene();
        if(!SceneManager.isInStack(scene.getClass())){
            resetState(State.IDLE);
            SceneManager.pushScene(scene);
        }
    }

    public void showError(String error){
        if(showsErrors()){
            DialogScene.showMessage(error);
        }
    }

    protected Request buildRequestPayload(){
        return buildRequest(commandType);
    }

    /**
     * Interactive commands that need a connection are handed to a CommandScene; all others start
     * directly.
     */
    public final void execute(){
        if(interactive && needsConnection()){
            SceneManager.pushScene(new CommandScene(this, sceneMode));
        }else{
            start();
        }
    }

    /**
     * Requires IDLE, checked only in debug mode. Commands that need no connection succeed at once
     * without touching the registries.
     */
    public final void start() {
        if(SceneManager.debugMode && state!=State.IDLE){
            throw new RuntimeException("Trying to execute a non IDLE command "+this);
        }
        if(needsConnection()){
            if(!isActive(commandType)){
                sendRequest();
            }else{
                enqueue();
            }
        }else{
            closeOwnerScene();
            notifyListeners(true);
        }
    }

    /**
     * Called by tickAll only while the command is in the active registry.
     */
    public void tick() {
            switch(state){
                case RESPONSE_RECEIVED:
                    closeOwnerScene();
                    // handleResponse runs before resetState, so listeners and handlers can still
                    // read responseBody, errorCode and gameEnded.
                    notifyListeners(handleResponse());
                    resetState(State.TERMINATED);
                    break;
                case ERROR_OCCURRED:
                    failedAttempts++;
                    // Automatic retries: the first four errors restart the same command with the
                    // count kept. The fifth error, or an earlier one on a type that refuses retry
                    // or on a silent command, falls through.
                    if(failedAttempts<5 && allowsRetry() && !silent){
                        int saved=failedAttempts;
                        resetState(State.IDLE);
                        failedAttempts=saved;
                        start();
                        break;
                    }
                    if(allowsRetryPrompt() && !silent){
                        closeOwnerScene();
                        // resetState has removed the command from the active registry, so tickAll
                        // will not tick it again; the direct tick below is what shows the prompt.
                        resetState(State.WAITING_FOR_PLAYER_TO_RETRY_OR_CANCEL);
                        tick();
                        break;
                    }
                    closeOwnerScene();
                    if(!silent){
                        handleFailure();
                    }
                    notifyListeners(false);
                    resetState(State.TERMINATED);
                    break;
                case WAITING_FOR_PLAYER_TO_RETRY_OR_CANCEL:
                    showRetryPrompt();
                    break;
                case ACTIVE_WAITING_FOR_RESPONSE:
                    // At 60000 ms, failedAttempts is forced to 5, so the error branch skips
                    // automatic retries and goes straight to the prompt or to failure.
                    if(elapsedMs<60000){
                        elapsedMs+= GameApplication.msElapsed;
                    }else{
                        failedAttempts=5;
                        setState(State.ERROR_OCCURRED);
                        tick();
                    }
                    break;
                default:
                    if(SceneManager.debugMode){
                        throw new RuntimeException("Invalid tick state for "+this);
                    }
                    showRetryPrompt();
                    break;
            }
    }

    public State getState(){
        return state;
    }

    public int getErrorCode(){
		return errorCode;
	}

    public String getTypeName(){return typeName(commandType);}

    public String getText(int textId){return canvas.getText(textId);}

    /**
     * Types 9, 20, 1, 46 and 24 never retry automatically.
     */
    public boolean allowsRetry(){
        byte t=commandType;
        return t!=9 && t!=20 && t!=1 && t!=46 && t!=24;
    }

    public boolean isRetryable(){return retryable;}

    public final boolean isCancelled(){return cancelled;}

    public boolean needsConnection(){return true;}

    /** Whether the player may cancel the command while it waits. */
    public boolean isCancellable(){return true;}

    public boolean showsErrors(){return true;}

    public boolean isQueued(){return state ==State.QUEUED;}

    /**
     * Type 22 goes straight to failure instead of offering a retry prompt.
     */
    public boolean allowsRetryPrompt(){
        return commandType!= 22;
    }

    @Override
    public void onConnectionResult(HttpTransaction transaction){
        // A result from a released transaction only removes the command from the active registry;
        // a result from a replaced transaction is ignored.
        if(connection!=transaction){
            if(connection==null){
                removeActive();
            }
            return;
        }
        int code=transaction.getStatusCode();
        byte[] payload=transaction.getBody();
        // Only the state is recorded here; parsing and notification happen on the next tick. A 200
        // response with an empty body counts as an error.
        if(code==200){
            if(payload!=null && payload.length>0){
                responseBody=payload;
                setState(State.RESPONSE_RECEIVED);
            }else{
                setState(State.ERROR_OCCURRED);
            }
        }else{
            setState(State.ERROR_OCCURRED);
        }
    }

    boolean isParsingEnabled(){return true;}

    /**
     * Called by sendRequest before send, so a result that arrives quickly does not have its state
     * overwritten by ACTIVE_WAITING_FOR_RESPONSE.
     */
    protected final void markActive(){
        registerActive();
        setState(State.ACTIVE_WAITING_FOR_RESPONSE);
        connectStartMs=System.currentTimeMillis();
    }

    /**
     * Lets subclasses finish a pending command without a response; it does nothing if the command
     * is cancelled or not waiting.
     */
    protected void finishIfWaiting(boolean success){
        if(!isCancelled() && state==State.ACTIVE_WAITING_FOR_RESPONSE){
            closeOwnerScene();
            notifyListeners(success);
            resetState(State.TERMINATED);
        }
    }

    /**
     * Listeners stay attached, so a command restarted after re-login fires them again when it
     * finishes. Handlers that return true are unregistered for the whole type.
     */
    protected void notifyListeners(boolean success){
        for(CommandListener listener: listeners){
            listener.onResult(success);
        }
        for(CommandHandler handler: copyHandlers()){
            if(handler.handle(this,success)){
                removeHandler(commandType, handler);
            }
        }
    }

    /**
     * Parse errors are swallowed, and text 756 is the fallback when no message was found.
     */
    protected String getErrorMessage(){
        String message=null;
        try{
            message=parseErrorMessage();
        }catch(Throwable t){
            if(SceneManager.debugMode){
                System.err.println("parseXmlErrorMessage, response:"+new String(responseBody)+"\nBase16: "+ HexEncoder.encode(responseBody));
            }
        }
        return message==null?getText(756):message;
    }

    /**
     * Type -1 never reports. The message is parsed first because that sets errorCode and the
     * session-expired flag checked below. Priority after that: cancelled does nothing, an expired
     * session starts a re-login, codes 65 and 64 open shop suggestions, and anything else shows
     * the message.
     */
    public void handleFailure(){
        if(commandType==-1){
            return;
        }
        String errorMessage=isParsingEnabled()?getErrorMessage():getText(0);
        if(cancelled) return;
        if(canvas.sessionExpired && isParsingEnabled()){
            tryRelogin();
            return;
        }
        if(errorCode== 65){
            ShopScene.showSuggestDialog(getText(270), getText(1176), null,ItemType.EXTRA_GAME);
            return;
        }
        if(errorCode== 64){
            ShopScene.showSuggestDialog(getText(249), getText(1175), null,ItemType.EXTRA_GAME);
            return;
        }
        showError(errorMessage);
    }
    protected void closeOwnerScene(){
        if(ownerScene!=null){
            ownerScene.remove();
        }
    }
    @Override
    protected boolean isLoggedIn(){return commandType!= 20 && commandType!= 34;}

    @Override
    public String toString(){return describe()+describeTiming();}

    public abstract boolean hasPayload();

    /**
     * A null request returns before registration, so the command is not sent and its state stays
     * unchanged.
     */
    protected void sendRequest(){
        byte[] sentBody=null;
        if(isParsingEnabled()){
            Request request=buildRequestPayload();
            if(request==null) return;
            sentBody=Utf8Text.toBytes(new PayloadWriter(WriterFactory.create()).write(request));
        }
        // Query parameters go after the base URL; pid is added only while a player is logged in.
        StringBuilder builder=new StringBuilder(baseUrl);
        builder.append("?dev=").append(device);
        builder.append("&ver=").append(version);
        builder.append("&cmd=");
        StringUtils.appendInt(builder,commandType);
        if(canvas.loggedPlayer.isLoggedIn()){
            builder.append("&pid=");
            StringUtils.appendInt(builder, canvas.loggedPlayer.id);
        }
        builder.append("&lang=").append(Language.getIsoCode(canvas.settings.language));
        builder.append("&syslang=").append(iso639);
        builder.append("&sysver=").append(osVersion);
        builder.append("&appStore=").append(platform);
        String url=builder.toString();
        connection=new HttpTransaction(this);
        connection.setUrl(url);
        connection.setHeader("Connection","keep-alive");
        connection.setHeader("Expires","Thu, 01 Dec 2030 16:00:00 GMT");
        // Content-Length comes from the UTF-8 bytes actually sent; without a body the transaction
        // is marked as having none.
        if(sentBody!=null){
            connection.setHeader("Content-Length", Integer.toString(sentBody.length));
        }else{
            connection.setNoBody();
        }
        if(acceptsGzip()){
            connection.setHeader("Accept-Encoding","gzip");
        }
        markActive();
        connection.setBody(sentBody);
        connection.send();
    }

    /**
     * Every transition is logged in debug mode as old => new.
     */
    protected void setState(State newState){
        log("state:"+state+" => "+newState, null);
        state=newState;
    }

    public void setSilent(boolean silent){this.silent=silent;}

    /**
     * Listeners already present, by equals, are not added again.
     */
    public void addListener(CommandListener listener){if(!listeners.contains(listener)){listeners.add(listener);}}

    public void setOwnerScene(Scene caller){this.ownerScene=caller;}

    /**
     * The Runnable runs only on success; failures are ignored.
     */
    public void addCallback(final Runnable r){
        addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    r.run();
                }
            }
        });
    }

    public void setInteractive(boolean interactive){this.interactive=interactive;}

    /**
     * Replaces the whole base URL, including the servlet path; sendRequest still appends the query
     * string.
     */
    public void setServerUrl(String url){baseUrl=url;}

}
