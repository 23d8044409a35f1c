/*
 * Shows a remote PC's screen in an ImageView and turns taps, on-screen buttons and a PC keyboard
 * panel into JSON input actions. Frames and connection state arrive through the ConnectionManager
 * callbacks frame and state. showFrame draws them, and a Matrix shared with TouchpadOverlay maps
 * between bitmap pixels and view pixels. Input actions go through input(), which forwards to
 * InputController only while control mode is on. send and release carry the actual blocking HTTP
 * posts. onResume starts a connection, onPause tears it down and clears control, and onDestroy
 * sets closed and stops both executors.
 */
package ru.jalneza.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jalneza.remote.input.InputController;
import ru.jalneza.remote.input.InputEngine;
import ru.jalneza.remote.screen.ConnectionManager;
import ru.jalneza.remote.screen.OnsFrame;

/**
 * One object serves as the ConnectionManager session (base URL and cookie), its listener, the
 * input sender and the input fault listener, so every callback lands on this activity's state.
 */
public class DesktopActivity extends Activity implements ConnectionManager.Session,
        ConnectionManager.Listener, InputEngine.Sender, InputController.FaultListener {
    private RemoteApi api;
    private ImageView image;
    private Button mode, qualityButton;
    private TextView status;
    private Bitmap bitmap;
    private PcKeyboard keyboard;
    private TouchpadOverlay touchpad;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService frames = Executors.newSingleThreadScheduledExecutor();
    /**
     * A single worker with a bounded queue of 16 and AbortPolicy: once one task runs and 16 wait,
     * execute throws RejectedExecutionException, which copyToPhone catches and turns into a toast.
     */
    private final ExecutorService inputs = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Volatile because the executor task in copyToPhone reads them while the main thread writes
     * them. closed is only ever set in onDestroy and is never cleared.
     */
    private volatile boolean visible, control, closed;
    /**
     * Maps bitmap pixels to view pixels. fit rebuilds it, scrollAt inverts it, and TouchpadOverlay
     * receives the same instance.
     */
    private final Matrix transform = new Matrix();
    /**
     * Size of the last shown frame. showFrame compares against it so that fit is reposted only
     * when the resolution changes.
     */
    private int imageWidth, imageHeight;
    private float twoY = Float.NaN, twoSpan = Float.NaN;
    private long lastWheelAt;
    private InputController inputV2;
    private ConnectionManager connectionV2;
    /**
     * showFrame clears it in its finally block after every frame, including frames it drops.
     */
    private final AtomicBoolean uiFrameQueued = new AtomicBoolean(false);
    /**
     * Cycled by cycleQuality; startV2 forces it to clear.
     */
    private volatile String streamProfile = "fast";
    private volatile int consecutiveFrameErrors = 0;
    private volatile long nextFrameTryAt = 0;
    /**
     * lastFpsCaptionAt throttles the status caption. lastFrameShownAt is the time of the previous
     * frame and feeds the FPS estimate.
     */
    private long lastFpsCaptionAt = 0, lastFrameShownAt = 0;
    private float measuredFps = 0;

    /**
     * Converts dp to pixels using the screen density, e.g. density 2.75 makes dp(48) =
     * round(132.0) = 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(String text, Runnable action) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(text); b.setTextSize(12f);
        b.setTextColor(0xff86d8f7); b.setBackgroundTintList(ColorStateList.valueOf(0xff172a3b));
        b.setOnClickListener(v -> action.run()); return b;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); api = new RemoteApi(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Adds system bar and IME insets to the base padding. API 30+ uses typed insets; older
        // versions use the system window insets. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(dp(10) + bars.left, dp(8) + bars.top, dp(10) + bars.right, dp(8) + bars.bottom);
            } else view.setPadding(dp(10) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(),
                    dp(10) + insets.getSystemWindowInsetRight(), dp(8) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Base padding in effect until the first insets dispatch replaces it.
        root.setBackgroundColor(0xff080d14); root.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("←", this::finish), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = new TextView(this); title.setText("Экран ПК"); title.setTextSize(20f);
        title.setTextColor(0xfff1f6fc); top.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        mode = button("Управлять", () -> {});
        // control takes switchInputV2's return value, so it stays false if enabling fails or no
        // controller exists yet.
        mode.setOnClickListener(v -> {
            control = switchInputV2(!control);
            mode.setText(control ? "Управление: вкл" : "Управлять");
            status.setText(control ? "Касание — клик · удержание — правая кнопка" : "Просмотр · масштаб двумя пальцами");
        });
        top.addView(mode); root.addView(top);
        status = new TextView(this); status.setText("Подключаю экран…"); status.setTextColor(0xff95adbf);
        status.setTextSize(11f); root.addView(status, new LinearLayout.LayoutParams(-1, dp(32)));
        FrameLayout frame = new FrameLayout(this); image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.MATRIX); frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // TouchpadOverlay receives the image and the shared transform. Its callbacks forward to
        // the pointer helpers, and a click count of 2 becomes mouse_double while any other count
        // becomes click.
        touchpad = new TouchpadOverlay(this, image, transform, new TouchpadOverlay.Actions() {
            @Override public void move(double x, double y) { cursorMove(x, y); }
            @Override public void press(double x, double y) { pointerAction("mouse_down", x, y); }
            @Override public void release(double x, double y) { pointerAction("mouse_up", x, y); }
            @Override public void click(double x, double y, int count, boolean right) {
                pointerAction(count == 2 ? "mouse_double" : "click", x, y);
            }
            @Override public void scroll(double x, double y, int delta) { wheelAt(x, y, delta); }
        }); frame.addView(touchpad, new FrameLayout.LayoutParams(-1, -1)); root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout keys = new LinearLayout(this);
        keys.addView(button("Текст", this::showText), new LinearLayout.LayoutParams(0, dp(48), 1));
        keys.addView(button("Enter", () -> key("enter")), new LinearLayout.LayoutParams(0, dp(48), 1));
        keys.addView(button("⌫", () -> key("backspace")), new LinearLayout.LayoutParams(0, dp(48), 1));
        keys.addView(button("Esc", () -> key("escape")), new LinearLayout.LayoutParams(0, dp(48), 1));
        keys.addView(button("Масштаб", this::fit), new LinearLayout.LayoutParams(0, dp(48), 1)); root.addView(keys);
        LinearLayout second = new LinearLayout(this);
        second.addView(button("Копировать", this::copyToPhone), new LinearLayout.LayoutParams(0, dp(48), 2));
        second.addView(button("Вставить", this::pasteFromPhone), new LinearLayout.LayoutParams(0, dp(48), 2));
        // Scrolls by ±3 at the view centre. scrollAt maps that point into bitmap coordinates
        // first.
        second.addView(button("↑", () -> scrollAt(3, image.getWidth()/2f, image.getHeight()/2f)), new LinearLayout.LayoutParams(0, dp(48), 1));
        second.addView(button("↓", () -> scrollAt(-3, image.getWidth()/2f, image.getHeight()/2f)), new LinearLayout.LayoutParams(0, dp(48), 1));
        second.addView(button("Задачи", () -> shortcut("task_manager")), new LinearLayout.LayoutParams(0, dp(48), 2));
        qualityButton = button("FPS", this::cycleQuality); second.addView(qualityButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        second.addView(button("⌨", () -> keyboard.setVisibility(keyboard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)), new LinearLayout.LayoutParams(0, dp(48), 1));
        // Text and key chords become text and key_combo messages. The pointer callbacks reach the
        // touchpad only while control is on.
        root.addView(second); keyboard = new PcKeyboard(this, new PcKeyboard.Keys() {
            public void type(String text) {
                try { JSONObject m = new JSONObject(); m.put("action", "text"); m.put("text", text); input(m); }
                catch (Exception ignored) {}
            }
            public void chord(String key, String[] mods) {
                try {
                    JSONObject m = new JSONObject(); m.put("action", "key_combo"); m.put("key", key);
                    m.put("mods", new JSONArray(mods)); input(m);
                } catch (Exception ignored) {}
            }
            public void pointerMove(float dx, float dy) { if (control && touchpad != null) touchpad.moveFromTrackpad(dx, dy); }
            public void pointerScroll(int delta) { if (control && touchpad != null) touchpad.scrollFromTrackpad(delta); }
            public void pointerPress() { if (control && touchpad != null) touchpad.pressFromTrackpad(); }
            public void pointerRelease() { if (control && touchpad != null) touchpad.releaseFromTrackpad(); }
            public void pointerClick(int count) { if (control && touchpad != null) touchpad.clickFromTrackpad(count); }
        });
        root.addView(keyboard, new LinearLayout.LayoutParams(-1, -2)); setContentView(root);
        frames.scheduleWithFixedDelay(this::refresh, 0, 25, TimeUnit.MILLISECONDS);
    }

    private void rememberTwo(MotionEvent e){
        if(e.getPointerCount()<2)return;
        twoY=(e.getY(0)+e.getY(1))/2f;
        twoSpan=(float)Math.hypot(e.getX(0)-e.getX(1),e.getY(0)-e.getY(1));
    }

    private void scrollGesture(MotionEvent e){
        if(e.getPointerCount()<2||!control)return;
        float y=(e.getY(0)+e.getY(1))/2f; float span=(float)Math.hypot(e.getX(0)-e.getX(1),e.getY(0)-e.getY(1));
        if(Float.isNaN(twoY)){rememberTwo(e);return;}
        float dy=y-twoY; long t=SystemClock.uptimeMillis();
        if(Math.abs(span-twoSpan)<dp(14)&&Math.abs(dy)>=dp(24)&&t-lastWheelAt>130){
            scrollAt(dy>0?2:-2,(e.getX(0)+e.getX(1))/2f,y); twoY=y; lastWheelAt=t;
        }
        twoSpan=span;
    }

    /**
     * Inverts the transform to take a view point back into bitmap pixels, then divides by bitmap
     * size to normalize. Example: bitmap 1920x1080 scaled 0.5 and shifted down 150 maps view (480,
     * 420) to (960, 540), which becomes (0.5, 0.5). Points in the letterbox bars fall outside 0..1
     * and are dropped. invert fails only for a singular matrix.
     */
    private void scrollAt(int delta,float px,float py){
        if(!control||bitmap==null)return;
        Matrix inverse=new Matrix(); if(!transform.invert(inverse))return;
        float[] coordinate={px,py}; inverse.mapPoints(coordinate);
        double x=coordinate[0]/bitmap.getWidth(), y=coordinate[1]/bitmap.getHeight();
        if(x<0||x>1||y<0||y>1)return;
        try{JSONObject message=new JSONObject();message.put("action","scroll");message.put("delta",delta);
            message.put("x",x);message.put("y",y);input(message);}catch(Exception error){}
    }

    private void shortcut(String kind){
        try{JSONObject m=new JSONObject();m.put("action","shortcut");m.put("name",kind);input(m);}catch(Exception ignored){}
    }

    /**
     * Reads only the first clip item, coerced to text. Empty text or text over 8000 characters is
     * refused with a toast, and any exception shows a read-failure toast.
     */
    private void pasteFromPhone(){
        if(!control){Toast.makeText(this,"Включите управление",Toast.LENGTH_SHORT).show();return;}
        try{
            ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            ClipData data=clipboard!=null?clipboard.getPrimaryClip():null;
            if(data==null||data.getItemCount()==0){Toast.makeText(this,"Буфер телефона пуст",Toast.LENGTH_SHORT).show();return;}
            CharSequence text=data.getItemAt(0).coerceToText(this);
            if(text==null||text.length()==0||text.length()>8000){Toast.makeText(this,"Вставка: текст от 1 до 8000 символов",Toast.LENGTH_SHORT).show();return;}
            JSONObject m=new JSONObject();m.put("action","paste");m.put("text",text.toString());input(m);
        }catch(Exception error){Toast.makeText(this,"Не удалось прочитать буфер телефона",Toast.LENGTH_SHORT).show();}
    }

    private void copyToPhone(){
        if(!control){Toast.makeText(this,"Включите управление",Toast.LENGTH_SHORT).show();return;}
        // Runs on the input executor because api.post blocks for up to 9 s. The activity state is
        // checked again before the request and on the main thread before writing the clipboard,
        // since it can change during the wait. A PC clipboard over 8000 characters is raised as an
        // error and reported in the status line.
        try{inputs.execute(()->{
            if(!visible||!control||closed)return;
            try{JSONObject m=new JSONObject();m.put("action","copy");
                JSONObject result=api.post("api/desktop/input",m,9000);
                String text=result.optString("text","");
                if(text.length()>8000)throw new Exception("Слишком большой буфер ПК");
                main.post(()->{
                    if(!visible||!control||closed)return;
                    ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    if(cb!=null){cb.setPrimaryClip(ClipData.newPlainText("ONIX ПК",text));
                        Toast.makeText(this,"Скопировано с ПК на телефон",Toast.LENGTH_SHORT).show();}
                });
            }catch(Exception error){
                main.post(()->{if(!closed)status.setText("Копирование не удалось: "+error.getMessage());});
            }
        });}catch(RejectedExecutionException error){
            Toast.makeText(this,"Дождитесь выполнения ввода",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fits the whole bitmap, centred, using the smaller of the two scale ratios. Example: view
     * 1080x1600 and bitmap 1920x1080 give scale min(0.5625, 1.48) = 0.5625, a 1080x607.5 picture
     * and a vertical offset of 496.25. Does nothing before the first frame or before layout gives
     * the view a width.
     */
    private void fit() {
        if (bitmap == null || image.getWidth() == 0) return;
        float scale = Math.min((float) image.getWidth() / bitmap.getWidth(), (float) image.getHeight() / bitmap.getHeight());
        transform.reset(); transform.postScale(scale, scale);
        transform.postTranslate((image.getWidth() - bitmap.getWidth() * scale) / 2f,
                (image.getHeight() - bitmap.getHeight() * scale) / 2f);
        image.setImageMatrix(transform);
    }

    /**
     * balanced goes to clear and clear goes to fast; any other value, fast included, goes to
     * balanced. The button shows HD, HQ or FPS for the new profile.
     */
    private void cycleQuality() {
        streamProfile = "balanced".equals(streamProfile) ? "clear" : "clear".equals(streamProfile) ? "fast" : "balanced";
        qualityButton.setText("fast".equals(streamProfile) ? "FPS" : "clear".equals(streamProfile) ? "HQ" : "HD");
        status.setText("fast".equals(streamProfile) ? "Скорость · меньше трафика"
                : "clear".equals(streamProfile) ? "Чётко · больше трафика"
                : "HD · сбалансированное качество");
    }

    /**
     * Drops and recycles the bitmap when the activity is hidden or closed. Otherwise it updates
     * the touchpad's image size and its cursor when one is given, then posts fit so it runs after
     * the new bitmap is set.
     */
    private void showFrame(Bitmap next,JSONObject frame){
        try{
            if(!visible||closed){next.recycle();return;}
            final boolean sizeChanged=next.getWidth()!=imageWidth||next.getHeight()!=imageHeight;
            bitmap=next; imageWidth=next.getWidth(); imageHeight=next.getHeight();
            touchpad.updateImage(imageWidth,imageHeight);
            if(frame.has("cursorX")&&frame.has("cursorY"))
                touchpad.syncCursor(frame.optDouble("cursorX",.5),frame.optDouble("cursorY",.5));
            image.setImageBitmap(bitmap);
            if(sizeChanged)image.post(this::fit);
            long now=SystemClock.uptimeMillis();
            // Per-frame rate is 1000 / interval, capped at 60, then smoothed 75/25. Example: a
            // previous 20 FPS and frames 40 ms apart (25 FPS) give 20*0.75 + 25*0.25 = 21.25. The
            // now > last check avoids dividing by zero.
            if(lastFrameShownAt>0&&now>lastFrameShownAt){
                float instant=Math.min(60f,1000f/(now-lastFrameShownAt));
                measuredFps=measuredFps==0?instant:measuredFps*.75f+instant*.25f;
            }
            lastFrameShownAt=now;
            // Rewrites the caption at most every 400 ms so the status line does not change on
            // every frame.
            if(now-lastFpsCaptionAt>=400){
                lastFpsCaptionAt=now;
                status.setText(String.format(Locale.US,"%dx%d · %.1f FPS · %s%s",
                        imageWidth,imageHeight,measuredFps,
                        "fast".equals(streamProfile)?"FPS":("clear".equals(streamProfile)?"HQ":"HD"),
                        control?" · управление":""));
            }
        }finally{
            uiFrameQueued.set(false);
        }
    }

    @Override public String base(){
        return api.baseUrl();
    }

    @Override public String cookie(){
        return api.cookieHeader();
    }

    /**
     * Adds the cursor keys only when the frame carries a cursor, so showFrame leaves the touchpad
     * cursor alone otherwise.
     */
    @Override public void frame(Bitmap bitmap,OnsFrame info){
        JSONObject m=new JSONObject();
        if(info.hasCursor()){try{m.put("cursorX",info.cursorX);m.put("cursorY",info.cursorY);}catch(JSONException ignored){}}
        showFrame(bitmap,m);
    }

    @Override public void state(String value){
        // Any state other than live drops control, releases held touchpad input and clears the
        // picture. Going live only re-enables the button, so the user must turn control on again.
        boolean live="live".equals(value);
        if(live)mode.setEnabled(true);
        else{disableInputV2();touchpad.releaseHeld();control=false;mode.setEnabled(false);mode.setText("Управлять");
            image.setImageDrawable(null);bitmap=null;status.setText("ONS2: подключение…");}
    }

    private void showReconnecting(long delay){
        if(closed||!visible)return;
        long seconds=Math.max(1,delay/1000L);
        status.setText("Связь нестабильна · переподключаю через "+seconds+" с · последний кадр сохранён");
    }

    /**
     * Cursor moves bypass input() and go straight to the controller's move.
     */
    private void cursorMove(double x,double y){
        if(control&&inputV2!=null)inputV2.move(x,y);
    }

    private void pointerAction(String action,double x,double y){
        if(!control||closed)return;
        try{
            JSONObject m=new JSONObject();m.put("action",action);
            // Clamps to the 0..1 range, e.g. x = 1.03 is sent as 1.
            m.put("x",Math.max(0,Math.min(1,x)));m.put("y",Math.max(0,Math.min(1,y)));
            input(m);
        }catch(Exception ignored){}
    }

    /**
     * Unlike pointerAction, the coordinates are sent unclamped.
     */
    private void wheelAt(double x,double y,int delta){
        if(!control||closed)return;
        try{JSONObject m=new JSONObject();m.put("action","scroll");m.put("x",x);m.put("y",y);
            m.put("delta",delta);input(m);}catch(Exception ignored){}
    }

    /**
     * Has no control check of its own; input() discards the message while control is off.
     */
    private void key(String name){
        try{JSONObject m=new JSONObject();m.put("action","key");m.put("key",name);input(m);}catch(Exception ignored){}
    }

    private void showText(){
        if(!control){Toast.makeText(this,"Сначала включите управление",Toast.LENGTH_SHORT).show();return;}
        EditText field=new EditText(this);field.setHint("Текст в активное окно ПК");
        new AlertDialog.Builder(this).setTitle("Ввод на компьютере").setView(field).setNegativeButton("Отмена",null)
                .setPositiveButton("Отправить",(dialog,which)->{
                    try{JSONObject m=new JSONObject();m.put("action","text");m.put("text",field.getText().toString());input(m);}
                    catch(Exception ignored){}
                }).show();
    }

    /**
     * Resets control the same way a non-live state does but keeps the last picture. The reason
     * text is not shown.
     */
    @Override public void inputFault(String reason){
        if(closed)return;
        disableInputV2();control=false;touchpad.releaseHeld();mode.setText("Управлять");
        status.setText("Ввод остановлен. Проверьте результат команды.");
    }

    private void moveLoop(){
        try{int attempts=0;while(control&&!closed&&attempts<3){
            double px=latestX,py=latestY;JSONObject m=new JSONObject();
            m.put("action","mouse_move");m.put("x",px);m.put("y",py);
            api.post("api/desktop/input",m,7500);
            if(px==latestX&&py==latestY)break;
            attempts++;
        }}catch(Exception ignored){}
        finally{moving.set(false);}
    }

    private final AtomicBoolean moving=new AtomicBoolean(false);
    private volatile double latestX=.5,latestY=.5;

    /**
     * Blocks for up to 4 s. A reply without ok true counts as a failure. Any exception, checked or
     * not, leaves through rethrow so the interface method needs no throws clause.
     */
    @Override public void send(String body){
        try{
            JSONObject response=api.post("api/desktop/input",new JSONObject(body),4000);
            if(!response.optBoolean("ok"))throw new IOException("Input not confirmed");
        }catch(Exception error){throw rethrow(error);}
    }

    /**
     * The drag release counts as done only when the reply has released set to true.
     */
    @Override public void release(){
        try{
            JSONObject message=new JSONObject();
            message.put("action","release_drag");
            JSONObject result=api.post("api/desktop/input",message,9000);
            if(!result.optBoolean("released"))throw new IOException("Release not confirmed");
        }catch(Exception error){throw rethrow(error);}
    }

    private void postInput(JSONObject message){
        if(!visible||!control||closed)return;
        try{api.post("api/desktop/input",message,9000);}
        catch(Exception error){
            main.post(()->{
                control=false;mode.setText("Управлять");
                status.setText("Ввод не подтверждён: "+error.getMessage());
            });
        }
    }

    // Frames are pushed through the ConnectionManager session instead.
    private void refresh(){}

    /**
     * Gateway for every input action except cursor moves. Messages are silently dropped while
     * control is off or before the controller exists.
     */
    private void input(JSONObject message){
        if(control&&inputV2!=null)inputV2.offer(message);
    }

    private void initInputV2(){
        // Created once and reused across resume cycles; only onDestroy closes it.
        if(inputV2==null)inputV2=new InputController(this,main,this);
    }

    private void disableInputV2(){
        if(inputV2!=null)inputV2.disable();
    }

    /**
     * Enabling needs an existing controller and reports its result. Every other path disables
     * input, releases what the touchpad holds and returns false.
     */
    private boolean switchInputV2(boolean enabled){
        if(enabled&&inputV2!=null)return inputV2.enable();
        disableInputV2();
        touchpad.releaseHeld();
        return false;
    }

    private void closeInputV2(){
        if(inputV2!=null)inputV2.close();
    }

    /**
     * Creates a connection only when none exists, and stopV2 nulls it, so each resume gets a fresh
     * one. The profile is forced to clear and the quality button is locked.
     */
    private void startV2(){
        initInputV2();
        if(connectionV2==null){
            connectionV2=new ConnectionManager(main,this,this);
        }
        streamProfile="clear";
        qualityButton.setText("ONS2");
        qualityButton.setEnabled(false);
        connectionV2.start();
    }

    private void stopV2(){
        disableInputV2();
        if(connectionV2!=null){
            connectionV2.close();
            connectionV2=null;
        }
    }

    @Override protected void onResume(){super.onResume();visible=true;startV2();}
    /**
     * Stops the connection before marking the activity invisible, and clears control so a resumed
     * screen starts in view-only mode.
     */
    @Override protected void onPause(){stopV2();if(touchpad!=null)touchpad.releaseHeld();visible=false;control=false;if(mode!=null)mode.setText("Управлять");super.onPause();}
    /**
     * Pending main-thread posts such as a queued fit or status update are removed so none run
     * after destruction.
     */
    @Override protected void onDestroy(){closeInputV2();stopV2();closed=true;frames.shutdownNow();
        inputs.shutdownNow();main.removeCallbacksAndMessages(null);super.onDestroy();}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original exception object is thrown unchanged. The throw at the call sites only
        // satisfies the compiler.
        throw (T) thrown;
    }
}
