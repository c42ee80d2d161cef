package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.ui.activities.MainActivity;

import org.junit.Test;

public class AccountJobsTest extends AppHost {

    @Test
    public void onlineLoginOpensTheMainScreen() {
        MainActivity main = login("alice", "alice123");
        assertNotNull(main);
        assertEquals(0, CacheManager.getInstance().getLoginResponse().getAuthenticate());
    }
}
