/*
 * Wraps opaque values such as JSON, Secret or file variables, which have no number or boolean
 * form.
 */
package com.alneren.compiler;

import hudson.util.Secret;

public class NodeSpecial extends Node {

   private final Object value;

   public NodeSpecial(Object value) {
      this.value = value;
   }

   @Override
   public double asNumber() {
      throw new ValueException.UnexpectedValueException();
   }

   @Override
   public boolean asBoolean() {
      throw new ValueException.UnexpectedValueException();
   }

   @Override
   public String asString() {
      if (value instanceof Secret) {
         // Only a Secret has a text form, which is its plain text; anything else fails as an
         // unexpected value.
         return ((Secret)value).getPlainText();
      }
      throw new ValueException.UnexpectedValueException();
   }

   @Override
   public Object asObject() {
      return value;
   }
}
