package com.ymaa.acupressuremeridian;

import static org.junit.Assert.assertNotNull;

import com.cynetix.framework.MessageReceivingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheApp() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNotNull(Robolectric.buildService(MessageReceivingService.class).create().get());
    }
}
