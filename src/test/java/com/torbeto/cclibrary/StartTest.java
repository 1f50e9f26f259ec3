package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;

import com.torbeto.cclibrary.LocalData.book.BookDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsThroughSplashToMainWithItsBooks() throws Exception {
		AppRunner.save(AppRunner.book("First Book", "Ann Author", "Ann Author/First Book.epub"));
		MainActivity main = AppRunner.start();
		assertEquals(1, BookDatabase.peekInstance().getCappedBookCount());
		main.finish();
	}
}
