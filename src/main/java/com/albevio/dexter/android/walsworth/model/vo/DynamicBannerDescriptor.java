/*
 * Dynamic content descriptor that adds no fields of its own.
 */
package com.albevio.dexter.android.walsworth.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {}
