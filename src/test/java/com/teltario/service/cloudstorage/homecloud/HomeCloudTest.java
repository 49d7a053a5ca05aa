/*
 * Sends two transfer requests for home cloud (type 6) and expects both refused with error 5, then
 * opens HomeCloudNotice and checks its first text line.
 */
package com.teltario.service.cloudstorage.homecloud;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home cloud (type 6) while its switch, HcConstants.isEnable(), is off. */
@RunWith(RobolectricTestRunner.class)
public class HomeCloudTest {
    // A well-formed app token: area URL, cusid, device id, tickets, no servers, password, ssoflag.
    private static final String TOKEN = "https://aae.example@@c1@@d1@@dt@@ut@@0@@0@@0@@pw@@1";

    @Test
    public void transfersGetTheRefusalOfInit() throws Exception {
        ServiceClient client = new ServiceClient();
        // Each pair holds a request code and the reply code awaited for it, so both transfer kinds
        // share one loop.
        int[][] jobs = { { 12, 108 }, { 13, 109 } };
        for (int[] job : jobs) {
            MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(6, "tester", TOKEN));
            // Credentials, device id and a one-file transfer are all filled in, yet both request
            // codes are expected to answer failure with error 5.
            msgObj.getStorageObj().setDeviceId("dev1");
            msgObj.setMsgId("m" + job[0]);
            msgObj.setFileObjPath(new FileObj("root", "/", true, 0, 0, "DWR", false));
            msgObj.setFileObjFiles(new FileObj[] { new FileObj("a.txt", "/sdcard", false, 5, 0, "-WR", false) });
            MsgObj reply = client.request(job[0], msgObj, job[1]);
            assertEquals(-1, reply.getResultCode());
            assertEquals(5, reply.getErrMsg());
        }
    }

    @Test
    public void noticeShowsItsLayout() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before findViewById.
        HomeCloudNotice notice = Robolectric.buildActivity(HomeCloudNotice.class).setup().get();
        TextView first = notice.findViewById(R.id.notice1);
        assertEquals(notice.getString(R.string.homecloud_notice_1), first.getText().toString());
    }
}
