/*
 * Checks three small library pieces under a started activity: FieldDescriptor equality and its
 * builder, a ReceiverListenerRegistry that holds its broadcast receiver only while it has
 * listeners or is kept alive, and the text helper insertAt. The annotations and fields declared
 * here give the descriptor test real annotation instances to attach as properties.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.descriptor.FieldDescriptor;
import app.receiver.ReceiverListener;
import app.receiver.ReceiverListenerRegistry;
import app.text.TextUtilsKt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import util.Logger;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
  /**
   * Runtime retention is needed for getAnnotation to find these on the fields; with the default
   * class retention it would return null.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @interface Tag {
    int value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @interface Note {}

  @Tag(1) @Note int first;
  @Tag(2) int second;

  static final String ACTION = "com.dortadex.makyu.TEST";

  /** A registry that hands each broadcast's action to its listeners. */
  static class ActionRegistry extends ReceiverListenerRegistry {
    ActionRegistry(Context context) {
      super(new Logger("ActionRegistry"), new IntentFilter(ACTION), context);
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
      // Each listener receives the intent's action string as its value.
      notifyListeners(intent.getAction());
    }
  }

  @Test
  public void fieldDescriptorsCompareByNameAndProperties() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    Tag one = getClass().getDeclaredField("first").getAnnotation(Tag.class);
    Note note = getClass().getDeclaredField("first").getAnnotation(Note.class);
    Tag two = getClass().getDeclaredField("second").getAnnotation(Tag.class);

    FieldDescriptor.FieldDescriptorBuilder builder = FieldDescriptor.builder("level").property(one);
    FieldDescriptor built = builder.build();
    assertSame(one, built.getProperty(Tag.class));
    assertNull(built.getProperty(Note.class));
    assertEquals(FieldDescriptor.of("level"), FieldDescriptor.builder("level").build());
    assertEquals(FieldDescriptor.of("level").hashCode(),
        FieldDescriptor.builder("level").build().hashCode());
    assertNotEquals(FieldDescriptor.of("level"), FieldDescriptor.of("score"));
    // A descriptor carrying a property differs from a bare one of the same name.
    assertNotEquals(FieldDescriptor.of("level"), built);

    // Adding Tag(2) then Tag(1) gives the same descriptor and hash as Tag(1) alone, so a later
    // property of the same annotation type replaces an earlier one.
    FieldDescriptor same = FieldDescriptor.builder("level").property(two).property(one).build();
    assertEquals(built, same);
    assertEquals(built.hashCode(), same.hashCode());
    // Tag(2) alone differs, so the property's value counts, not only its type.
    assertNotEquals(built, FieldDescriptor.builder("level").property(two).build());
    // The builder stays usable after build: adding Note changes what it builds next, while the
    // descriptor built earlier still lacks Note.
    builder.property(note);
    assertNull(built.getProperty(Note.class));
    assertNotEquals(built, builder.build());
    TestSupport.stop(controller);
  }

  @Test
  public void aRegistryListensWhileItHasListenersOrIsKeptAlive() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    Context context = controller.get();
    ActionRegistry registry = new ActionRegistry(context);
    List<String> heard = new ArrayList<>();
    ReceiverListener a = value -> heard.add("a " + value);
    ReceiverListener b = value -> heard.add("b " + value);
    // A fresh registry registers nothing until it gets its first listener.
    assertFalse(registry.isReceiverRegistered());
    registry.addListener(a);
    registry.addListener(b);
    assertTrue(registry.isReceiverRegistered());
    context.sendBroadcast(new Intent(ACTION));
    TestSupport.idle();
    // Sorted so the check does not depend on the order listeners are called in.
    heard.sort(null);
    assertEquals(List.of("a " + ACTION, "b " + ACTION), heard);

    registry.removeListener(a);
    // Removing one of two listeners keeps the receiver; removing the last unregisters it, and the
    // later broadcast reaches nobody, leaving two entries.
    assertTrue(registry.isReceiverRegistered());
    registry.removeListener(b);
    assertFalse(registry.isReceiverRegistered());
    context.sendBroadcast(new Intent(ACTION));
    TestSupport.idle();
    assertEquals(2, heard.size());

    // With keepAlive on, losing the last listener keeps the receiver registered; turning keepAlive
    // off with no listeners unregisters it at once.
    registry.setKeepAlive(true);
    registry.addListener(a);
    registry.removeListener(a);
    assertTrue(registry.isReceiverRegistered());
    registry.setKeepAlive(false);
    assertFalse(registry.isReceiverRegistered());
    // A null listener is refused with a NullPointerException carrying exactly this message.
    NullPointerException refused = assertThrows(NullPointerException.class,
        () -> registry.addListener(null));
    assertEquals("Registered Play Core listener should not be null.", refused.getMessage());
    TestSupport.stop(controller);
  }

  @Test
  public void insertAtPutsTheValueBeforeTheFirstMark() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    // The first ':' sits at index 6, giving "level " + "12" + ":3:4"; with no ':' the text comes
    // back unchanged.
    assertEquals("level 12:3:4", TextUtilsKt.insertAt("level :3:4", ':', "12", 0, null));
    assertEquals("level", TextUtilsKt.insertAt("level", ':', "12", 0, null));
    TestSupport.stop(controller);
  }
}
