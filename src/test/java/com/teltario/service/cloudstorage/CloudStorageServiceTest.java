/*
 * Checks answers the service gives without calling any cloud. A request with code 8 and a
 * StorageObj of type 1 must yield ERROR with UNSUPPORT_CLOUD_TYPE. A code 19 message whose bundle
 * holds no MsgObj must draw a code 103 reply with MSGOBJ_IS_NULL. A code 20003 message must come
 * back under the same code with its responsemodel string unchanged.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's own routing: requests it can't route, and answers it forwards. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageServiceTest {

    @Test
    public void unroutableRequestsGetTheirErrorAnswer() throws Exception {
        ServiceClient client = new ServiceClient();
        MsgObj answer = client.request(8, new MsgObj(new MsgObj.StorageObj(1, "tester", "token")), 104);
        assertEquals(HandlerCommand.ResultCode.ERROR, answer.getResultCode());
        assertEquals(HandlerCommand.ErrMsg.UNSUPPORT_CLOUD_TYPE, answer.getErrMsg());

        client.send(19, new Bundle());
        // Waits up to 5000 ms for a reply whose what is 103; the empty Bundle carries no MsgObj.
        answer = ServiceClient.msgObj(client.await(103, 5000));
        assertEquals(HandlerCommand.ErrMsg.MSGOBJ_IS_NULL, answer.getErrMsg());
    }

    @Test
    public void dataProviderAnswersAreForwardedAsTheyCome() throws Exception {
        ServiceClient client = new ServiceClient();
        Bundle data = new Bundle();
        data.putString("responsemodel", "answer");
        client.send(20003, data);
        Message reply = client.await(20003, 5000);
        assertEquals("answer", reply.getData().getString("responsemodel"));
    }
}
