/*
 * Builds a tappable horizontal card view for one conversation entry held in a JSON object. create
 * decides from the workspace and provider fields whether the entry gets ChatGPT or Codex styling,
 * then stacks a glowing side rail, a title row with badge and short date, a two-line preview and a
 * status footer. title and stamp turn raw JSON fields into display text, and GlowRail draws the
 * rail. A tap plays a shrink-and-restore animation and calls the supplied listener only after it
 * ends.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class ChatThreadCard {
    private ChatThreadCard() {}

    private static int dp(Context context, int value) { return OnixChatVisuals.dp(context, value); }

    /**
     * A missing title falls back to a default label; the "ChatGPT · " prefix is removed because
     * the badge already shows the source.
     */
    private static String title(JSONObject item) { var value=item.optString("title","Диалог"); return value.startsWith("ChatGPT · ")?value.substring("ChatGPT · ".length()):value; }

    private static String stamp(JSONObject item) {
        // A missing, NaN or infinite value, or anything under 1e9, gives an empty stamp instead of
        // a bogus early date.
        var updatedAt=item.optDouble("updatedAt",0); if(!Double.isFinite(updatedAt)||updatedAt<1_000_000_000d) return "";
        // Values under 1e11 are read as seconds and scaled, e.g. 1.7e9 becomes 1.7e12 ms; larger
        // values are taken as milliseconds. Times more than a day ahead of the device clock are
        // dropped.
        var millis=(long)(updatedAt<100_000_000_000d?updatedAt*1000:updatedAt); if(millis>System.currentTimeMillis()+86_400_000L) return "";
        return new SimpleDateFormat("dd.MM", Locale.getDefault()).format(new Date(millis));
    }

    private static final class GlowRail extends View {
        private final Paint brush=new Paint(Paint.ANTI_ALIAS_FLAG); private final int color;
        /**
         * A software layer lets the shadow layer set in onDraw render around the rounded bar.
         */
        GlowRail(Context context, int color){super(context); this.color=color; setLayerType(LAYER_TYPE_SOFTWARE,null);}
        /**
         * Draws a 4dp-wide rounded bar centred in the view, inset 6dp top and bottom, with a
         * five-stop vertical gradient and a 9dp glow in the given colour; the shadow and shader
         * are cleared afterwards so the shared Paint is plain for the next pass.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); var centerX=getWidth()/2f; var height=getHeight(); var y=dp(getContext(),6); var bottom=height-y; var gradient=new LinearGradient(0,y,0,bottom,new int[]{0x0038B5FF,color,0xFFB1EAFF,color,0x0038B5FF},null,Shader.TileMode.CLAMP); brush.setShader(gradient); brush.setShadowLayer(dp(getContext(),9),0,0,color); canvas.drawRoundRect(centerX-dp(getContext(),2),y,centerX+dp(getContext(),2),bottom,dp(getContext(),3),dp(getContext(),3),brush); brush.clearShadowLayer(); brush.setShader(null);}
    }

    static LinearLayout create(Context context, JSONObject item, boolean selected, View.OnClickListener onTap){
        // Only an exact "ChatGPT" workspace or "chatgpt" provider selects ChatGPT styling; every
        // other entry is shown as Codex.
        var workspace=item.optString("workspace",""); var chatGpt="ChatGPT".equals(workspace)||"chatgpt".equals(item.optString("provider",""));
        var accent=chatGpt?0xFF8BC9FF:0xFF38B5FF;
        // Selection raises elevation from 2dp to 5dp and lights the 10dp rail in the accent
        // colour, which otherwise uses a muted colour.
        var card=new LinearLayout(context); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setMinimumHeight(dp(context,100)); card.setPadding(dp(context,8),dp(context,10),dp(context,14),dp(context,10)); var ripple=new RippleDrawable(ColorStateList.valueOf(0x343BB0FF),OnixChatVisuals.gradient(context,selected),null); card.setBackground(ripple); card.setElevation(dp(context,selected?5:2)); card.setClickable(true); card.setFocusable(true); card.addView(new GlowRail(context,selected?accent:0xFF2C627F),new LinearLayout.LayoutParams(dp(context,10),-1));
        // Zero width with weight 1 makes the body take all space the rail leaves.
        var body=OnixChatVisuals.vertical(context); var bodyLp=new LinearLayout.LayoutParams(0,-2,1); bodyLp.leftMargin=dp(context,8); card.addView(body,bodyLp);
        var top=OnixChatVisuals.horizontal(context); top.addView(OnixChatVisuals.badge(context,chatGpt?"GPT":"CX",accent,chatGpt?0xFF263A57:0xFF12354A),new LinearLayout.LayoutParams(dp(context,48),dp(context,28)));
        // The weighted title shrinks and ellipsizes so the 48dp badge and the date always keep
        // their room.
        var titleView=OnixChatVisuals.label(context,title(item),14,0xFFEDF5FB,true); titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END); var titleLp=new LinearLayout.LayoutParams(0,dp(context,30),1); titleLp.leftMargin=dp(context,10); top.addView(titleView,titleLp); top.addView(OnixChatVisuals.label(context,stamp(item),10,0xFF8EA4B7,false),new LinearLayout.LayoutParams(-2,dp(context,28)));
        body.addView(top,new LinearLayout.LayoutParams(-1,dp(context,31)));
        var preview=item.optString("preview",""); if(preview.isEmpty())preview=chatGpt?"Диалог ChatGPT":"Рабочий диалог Codex";
        var previewView=OnixChatVisuals.label(context,preview,11,0xFF8EA4B7,false); previewView.setMaxLines(2); previewView.setEllipsize(TextUtils.TruncateAt.END); var previewLp=new LinearLayout.LayoutParams(-1,dp(context,37)); previewLp.topMargin=dp(context,6); body.addView(previewView,previewLp);
        // Selection outranks the verification flag, so a selected entry that needs verification
        // still reads as selected.
        var footer=OnixChatVisuals.horizontal(context); var verify=item.optBoolean("verificationRequired",false); var status=OnixChatVisuals.label(context,selected?"●  ВЫБРАН":verify?"○  ТОЛЬКО ПРОСМОТР":"●  ДОСТУПЕН",9,selected?0xFF82D9FF:verify?0xFFFFC275:0xFF72DBC0,true); status.setLetterSpacing(0.08f); footer.addView(status,new LinearLayout.LayoutParams(0,dp(context,21),1));
        var arrow=OnixChatVisuals.label(context,"›",23,selected?0xFF82D9FF:0xFF8EA4B7,true); arrow.setGravity(Gravity.CENTER); footer.addView(arrow,new LinearLayout.LayoutParams(dp(context,23),dp(context,26))); body.addView(footer,new LinearLayout.LayoutParams(-1,dp(context,24)));
        // The spoken description follows the same priority as the visible status line.
        card.setContentDescription((chatGpt?"ChatGPT":"Codex")+", "+title(item)+(selected?", выбран":verify?", требуется подтверждение":"")+". Дважды нажмите, чтобы открыть.");
        // onTap fires only after the 75ms shrink and 145ms restore, about 220ms after the tap.
        card.setOnClickListener(clicked->clicked.animate().scaleX(.984f).scaleY(.984f).setDuration(75).withEndAction(()->clicked.animate().scaleX(1).scaleY(1).setDuration(145).withEndAction(()->onTap.onClick(clicked)).start()).start()); return card;
    }
}
