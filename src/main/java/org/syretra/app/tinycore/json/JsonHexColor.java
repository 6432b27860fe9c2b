/*
 * Moshi qualifier, kept at runtime, marking int values that are stored in JSON as hex color
 * strings.
 */
package org.syretra.app.tinycore.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.squareup.moshi.JsonQualifier;

@Retention(RetentionPolicy.RUNTIME)
@JsonQualifier
public @interface JsonHexColor {
}
