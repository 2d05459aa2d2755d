package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

/** MyApp's upload sequences and their failure paths. */
public class MyAppTest extends AppTestBase {

    @Test
    public void anUnreachableServerLeavesTheRecordsQueuedForTheNextTry() {
        logIn();
        refresh();
        DeliveryItem ward1 = SelectDispensaryActivityTest.collectLocally(item("D1", "Ward 1 (Cardiology)"));
        prefs.edit().putString("WebServiceURL", "http://127.0.0.1:1/PTSWeb/PTSCommsServer.asmx").commit();
        app.TRY_UPLOAD();
        waitFor(() -> !app.IS_UPLOADING);
        assertTrue(app.AnyRecordsNotUploaded());

        prefs.edit().putString("WebServiceURL", url).commit();
        app.TRY_UPLOAD();
        waitFor(ward1::GetCollectionUploaded);
        assertFalse(app.AnyRecordsNotUploaded());
    }

    @Test
    public void aScanTheServerRefusesMarksAnUploadErrorAndTheRowShowsTheWarning() {
        logIn();
        refresh();
        DeliveryItem ward1 = SelectDispensaryActivityTest.collectLocally(item("D1", "Ward 1 (Cardiology)"));
        // Another porter has collected them already
        server.prescriptions.get(1001).stage = "collected";
        server.prescriptions.get(1002).stage = "collected";
        app.TRY_UPLOAD();
        waitFor(() -> app.IS_UPLOAD_ERROR && !app.IS_UPLOADING);

        assertFalse(ward1.GetCollectionUploaded());
        ImageView icon = new DeliveryItemAdapter(app, Collections.singletonList(ward1)).getView(0, null, new FrameLayout(app)).findViewById(R.id.ivIcon);
        assertEquals(R.mipmap.ic_warning_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSignedBagDeliveryUploadsTheSignatureThenTheBagScans() {
        prefs.edit().putBoolean("UsingBags", true).commit();
        logIn();
        refresh();
        DeliveryItem bag8 = item("D1", "Bag 8");
        bag8.SetTimeDelivered(Calendar.getInstance().getTime());
        bag8.SetDeliveredBy("U1");
        bag8.SetSignedByWardUserID("WU3");
        bag8.SetSignature("M1,1 L2,2");
        app.TRY_UPLOAD();
        waitFor(bag8::GetDeliveryUploaded);
        assertEquals("WU3: M1,1 L2,2", server.signatures.get("bag B8"));
        assertEquals("delivered", server.prescriptions.get(1007).stage);
    }
}
