/*
 * Hosts a card payment page for one order in a WebView built on the Stripe.js Payment Element. It
 * reads the publishable key, client secret, order number and base URL from the launching intent.
 * If the key or the secret is missing, it shows an error screen instead. The page's script reports
 * results through a JavaScript bridge, and the WebView client also watches page URLs for the
 * success return path. Both routes end the activity with RESULT_OK, while the cancel buttons end
 * it with RESULT_CANCELED.
 */
package com.melvelio.noize;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StripeWebPaymentActivity extends Activity {
    private String orderNumber;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pk = getIntent().getStringExtra("pk");
        String secret = getIntent().getStringExtra("client_secret");
        orderNumber = getIntent().getStringExtra("order");
        String base = getIntent().getStringExtra("base_url");
        // Returning here means no WebView is ever built, and only the error screen with its back
        // button is shown.
        if (pk == null || pk.length()==0 || secret == null || secret.length()==0) { fail("Configuration Stripe manquante."); return; }
        if (base == null || base.length()==0) base = "https://bellaforno.example";
        buildPayment(pk, secret, base);
    }

    private void buildPayment(String pk, String secret, String base) {
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Ui.pageColor());
        root.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12));
        TextView title = Ui.text(this,"Paiement sécurisé",24,Ui.DARK,Typeface.BOLD);
        TextView sub = Ui.text(this,orderNumber==null?"Commande Bella Forno":orderNumber,14,Ui.MUTED,Typeface.NORMAL);
        root.addView(title); root.addView(sub);
        ProgressBar pb = new ProgressBar(this); root.addView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,36)));
        WebView web = new WebView(this);
        // The Payment Element is created by script, so JavaScript has to be enabled for anything
        // to render.
        WebSettings ws = web.getSettings(); ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setLoadWithOverviewMode(true); ws.setUseWideViewPort(true);
        // The bridge object appears in the page as window.AndroidPayment, which is the name the
        // inline script checks before calling it.
        web.setWebChromeClient(new WebChromeClient()); web.addJavascriptInterface(new Bridge(), "AndroidPayment");
        web.setWebViewClient(new WebViewClient(){
            // When the URL carries a redirect_status parameter, only "succeeded" counts. For
            // example, an order-success URL with redirect_status=failed is not treated as success.
            // Without that parameter, either the order-success path or payment=success counts.
            @Override public void onPageFinished(WebView view, String url){ pb.setVisibility(View.GONE); if (url != null && (url.contains("redirect_status=") ? url.contains("redirect_status=succeeded") : url.contains("order-success") || url.contains("payment=success"))) success(); }
            // Applies the same redirect_status rule to navigations, without the payment=success
            // case. Returning true stops the WebView from loading the success page, since the
            // activity is finishing.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ String u=request.getUrl().toString(); if (u.contains("redirect_status=") ? u.contains("redirect_status=succeeded") : u.contains("order-success")) { success(); return true; } return false; }
        });
        // A height of 0 with weight 1 lets the WebView fill whatever space the header and button
        // leave.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        Button back = Ui.button(this,"Annuler / retour",Ui.DARK,Color.WHITE); back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ setResult(RESULT_CANCELED); finish(); }});
        root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,48)));
        setContentView(root);
        // The inline HTML is loaded with the Stripe script host as its base origin rather than a
        // blank document origin.
        web.loadDataWithBaseURL("https://js.stripe.com", html(pk, secret, base), "text/html", "UTF-8", null);
    }

    private String html(String pk, String secret, String base) {
        // The return URL uses the same order-success path that the URL checks above look for. enc
        // only replaces spaces in the order number.
        String returnUrl = base + "/order-success?order=" + enc(orderNumber==null?"":orderNumber) + "&source=android";
        // On submit, the script disables the button and calls confirmPayment. On error it shows
        // the message, re-enables the button and passes the text to AndroidPayment.error.
        // Otherwise it calls AndroidPayment.success. Values placed inside quotes go through esc
        // first.
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><script src='https://js.stripe.com/v3/'></script><style>body{font-family:Arial,sans-serif;background:#0D0B09;margin:0;padding:14px;color:#FAF7F4}.box{background:#181410;border-radius:22px;padding:18px;border:1px solid #2E2620;box-shadow:0 8px 24px rgba(0,0,0,.28)}button{width:100%;border:0;border-radius:18px;background:#FF6B35;color:white;font-size:17px;font-weight:bold;padding:15px;margin-top:16px}#msg{margin-top:12px;color:#F5A623;font-weight:bold} .small{color:#CDBEAB;font-size:13px;margin-bottom:12px}</style></head><body><div class='box'><h2>Carte bancaire</h2><div class='small'>Paiement Stripe sécurisé pour Bella Forno.</div><form id='payment-form'><div id='payment-element'></div><button id='submit'>Payer</button><div id='msg'></div></form></div><script>"
                + "const stripe=Stripe('"+esc(pk)+"');const elements=stripe.elements({clientSecret:'"+esc(secret)+"'});const pe=elements.create('payment');pe.mount('#payment-element');const form=document.getElementById('payment-form');const msg=document.getElementById('msg');form.addEventListener('submit',async(e)=>{e.preventDefault();document.getElementById('submit').disabled=true;msg.textContent='Paiement en cours...';const r=await stripe.confirmPayment({elements,confirmParams:{return_url:'"+esc(returnUrl)+"'}});if(r.error){msg.textContent=r.error.message||'Paiement refusé';document.getElementById('submit').disabled=false;if(window.AndroidPayment)AndroidPayment.error(msg.textContent);}else{if(window.AndroidPayment)AndroidPayment.success();}});</script></body></html>";
    }

    /**
     * Backslashes are escaped first so the ones added for quotes are not doubled. For example,
     * it's becomes it\'s inside the single-quoted JavaScript string, and newlines become spaces.
     */
    private String esc(String s){ return s==null?"":s.replace("\\","\\\\").replace("'","\\'").replace("\n"," "); }
    private String enc(String s){ return s==null?"":s.replace(" ","%20"); }

    /**
     * JavascriptInterface methods are called off the main thread, so each one posts its work to
     * the UI thread before touching dialogs or finishing the activity.
     */
    public class Bridge { @JavascriptInterface public void success(){ runOnUiThread(new Runnable(){public void run(){ StripeWebPaymentActivity.this.success(); }}); } @JavascriptInterface public void error(String m){ runOnUiThread(new Runnable(){public void run(){ showError(m); }}); } }

    private void success(){ setResult(RESULT_OK); finish(); }
    /**
     * A null message falls back to a generic refusal text, and the dialog leaves the page open so
     * the user can retry.
     */
    private void showError(String m){ new AlertDialog.Builder(this).setTitle("Paiement").setMessage(m==null?"Paiement refusé":m).setPositiveButton("OK", null).show(); }
    /**
     * Replaces the whole content view with a message and a back button that returns
     * RESULT_CANCELED.
     */
    private void fail(String m){ LinearLayout root=Ui.v(this); root.setGravity(Gravity.CENTER); root.setPadding(Ui.dp(this,20),Ui.dp(this,20),Ui.dp(this,20),Ui.dp(this,20)); root.setBackgroundColor(Ui.pageColor()); root.addView(Ui.text(this,m,18,Ui.DARK,Typeface.BOLD)); Button b=Ui.button(this,"Retour",Ui.RED,Color.WHITE); b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ setResult(RESULT_CANCELED); finish(); }}); root.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,50))); setContentView(root); }
}
