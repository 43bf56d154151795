package com.jaltalor.novalinx;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NovaLinxTest {

    @Test
    public void startScreen() throws Exception {
        Phone.start("memory");
        assertEquals("Nova Linx", Phone.form().getTitle());
        assertEquals(Arrays.asList("null|Hi! I am Nova. Type a question and press Ask.", "[Ask Nova]"),
            Phone.items());
        assertEquals(Arrays.asList("Ask", "History", "New chat", "Help", "Exit"), Phone.labels());
    }
}
