/*
 * Guice binding annotation, kept at runtime, that marks fields, parameters or methods so they
 * receive a separately bound instance of their type.
 */
package com.jalretia.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomInstanceBinding {
}
