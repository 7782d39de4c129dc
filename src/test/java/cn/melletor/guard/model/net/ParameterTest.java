/*
 * Checks that a Parameter serialised with fastjson carries Session's token only when one is set.
 * An empty token leaves the token key out entirely, while t1 comes back as the token value after
 * parsing the JSON.
 */
package cn.melletor.guard.model.net;

import cn.melletor.guard.Host;
import cn.melletor.guard.util.Session;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ParameterTest {

    @Test
    public void carriesTheSessionsTokenOnlyWhenOneIsSet() throws Exception {
        Host host = new Host();
        Session.getInstance().setToken("");
        assertFalse(JSON.toJSONString(new Parameter<Member>(new Member())).contains("token"));
        Session.getInstance().setToken("t1");
        assertEquals("t1", JSON.parseObject(JSON.toJSONString(new Parameter<Member>(new Member()))).getString("token"));
        host.stop();
    }
}
