package com.jaltalor.novalinx;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NovaLinxTest {

    @Test
    public void startScreen() throws Exception {
        Phone.start("memory");
        assertEquals("Nova Linx", Phone.form().getTitle());
        assertEquals(Arrays.asList("null|Hi! I am Nova. Type a question and press Send.\n", "[Ask Nova]"),
            Phone.items());
        assertEquals(Arrays.asList("Send", "New chat", "Exit"), Phone.labels());
    }
}
