/*
 * Launches the card payment activity with the extras the main activity sends and checks how it
 * ends. An empty key shows an error screen whose "Retour" finishes canceled. A finished
 * order-success page finishes OK unless redirect_status is failed. The cancel button finishes
 * canceled.
 */
package com.melvelio.noize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StripeWebPaymentActivityTest {
    private Activity start(String pk) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StripeWebPaymentActivity.class).putExtra("pk", pk).putExtra("client_secret", "pi_1_secret_2").putExtra("order", "BF-1").putExtra("base_url", "http://127.0.0.1:9");
        return Robolectric.buildActivity(StripeWebPaymentActivity.class, intent).setup().get();
    }

    @Test public void withoutKeyShowsErrorScreenAndGoesBack() {
        Activity a = start("");
        assertTrue(Views.shown(a, "Configuration Stripe manquante."));
        Views.click(a, "Retour");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test public void returnToOrderSuccessEndsWithOk() {
        Activity a = start("pk_test_1");
        WebView web = Views.all(a.getWindow().getDecorView(), WebView.class).get(0);
        // A failed redirect status on the success page must leave the activity open; only the
        // plain success URL ends it with RESULT_OK.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/order-success?order=BF-1&source=android&redirect_status=failed");
        assertFalse(a.isFinishing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/order-success?order=BF-1&source=android");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test public void cancelEndsWithCanceled() {
        Activity a = start("pk_test_1");
        Views.click(a, "Annuler / retour");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
