/*
 * Turns a JSON array of article records into a list of ArticleDescriptor objects with Jackson's
 * streaming parser. parse checks that the input opens an array and calls parseArticle once per
 * element. parseArticle walks one object's fields and copies the nested "metadata" object into
 * descriptor fields, handing the keywords array to _parseStringArray. The injected JsonFactory is
 * the only state and must be set before parse runs. An IOException inside one record is logged,
 * and the partly filled descriptor is still added to the list.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scoped as a singleton, so one instance and its factory are shared by every caller that gets it
 * through Dagger.
 */
@Singleton
public class ArticlesJsonParser {
    
    /**
     * Set by the injector after construction; parse dereferences it, so an instance made with
     * plain new and never injected fails at createParser.
     */
    @Inject
    JsonFactory _jsonFactory;
    
    @Inject
    public ArticlesJsonParser() {
    }
    
    /**
     * Returns null rather than an empty list when the first token is not START_ARRAY, for example
     * for a lone object or empty input; "[]" gives an empty list. The parser is not closed here.
     */
    public ArrayList<ArticleDescriptor> parse(InputStream in) throws IOException {
        
        ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
        JsonParser jp = _jsonFactory.createParser(in);
        
        if (JsonToken.START_ARRAY != jp.nextToken()) {
            articleDescriptors = null;
        }
        else {
            // On each pass the parser stands on an element's START_OBJECT; parseArticle consumes
            // through the matching END_OBJECT, so the next nextToken yields the following element
            // or END_ARRAY.
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                
                // Parse the article descriptor from the array and add it to the list we return.
                ArticleDescriptor articleDescriptor = parseArticle(jp);
                articleDescriptors.add(articleDescriptor);
            }
        }
        return articleDescriptors;
    }
    
    /**
     * Each nextToken in the loop lands on a FIELD_NAME until the object's END_OBJECT. An
     * IOException is logged and ends the loop early, and the fields set so far are kept.
     */
    private ArticleDescriptor parseArticle(JsonParser jp) {
        
        ArticleDescriptor articleDescriptor = new ArticleDescriptor();
        
        try {
            while (JsonToken.END_OBJECT != jp.nextToken()) {
                String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, so getText reads the value and
                // skipChildren starts from the value's START token.
                jp.nextToken();
                
                if ("id".equals(fieldName)) {
                    articleDescriptor.entityId = jp.getText();
                }
                else if ("type".equals(fieldName)) {
                    // The type field is ignored.
                }
                else if ("rootPath".equals(fieldName)) {
                    // The rootPath text is wrapped in a File without checking that the path
                    // exists.
                    articleDescriptor.root = new File(jp.getText());
                }
                else if ("metadata".equals(fieldName)) {
                    
                    // metadata
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        // The enclosing while has already moved onto a metadata field name, and it
                        // stops at the metadata object's END_OBJECT.
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        
                        // For an object or array value, getText returns the bracket token's text
                        // rather than its contents; keywords relies on the parser still sitting on
                        // START_ARRAY here.
                        String fieldValue = jp.getText();
                        
                        // Both a JSON null and the string "null" in any case are skipped, so the
                        // matching field keeps its default.
                        if (fieldValue != null && !"null".equalsIgnoreCase(fieldValue)) {
                            
                            if ("entityName".equals(fieldName)) {
                                articleDescriptor.name = fieldValue;
                            } else if ("title".equals(fieldName)) {
                                articleDescriptor.title = fieldValue;
                            } else if ("socialShareUrl".equals(fieldName)) {
                                articleDescriptor.socialShareUrl = fieldValue;
                            } else if ("modified".equals(fieldName)) {
                                // new Date(String) is the lenient legacy parser. A format it
                                // cannot read throws IllegalArgumentException, which is caught
                                // here and leaves the field unset.
                                try {
                                    articleDescriptor.modified = new Date(fieldValue);
                                } catch (IllegalArgumentException ex) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unreadable date '%s'!", fieldValue);
                                }
                            } else if ("accessState".equals(fieldName)) {
                                articleDescriptor.accessState = fieldValue;
                            } else if ("abstract".equals(fieldName)) {
                                articleDescriptor.longAbstract = fieldValue;
                            }
                            else if ("hideFromBrowsePage".equals( fieldName )) {
                                // Boolean.valueOf gives true only for "true", ignoring case; "1"
                                // or "yes" give false.
                                articleDescriptor.hideFromBrowsePage = Boolean.valueOf( fieldValue );
                            }
                            else if ("availabilityDate".equals(fieldName)) {
                                try {
                                    // As with "modified", an unreadable date is logged and leaves
                                    // the field unset.
                                    articleDescriptor.availabilityDate = new Date(fieldValue);
                                } catch (IllegalArgumentException ex) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unreadable date '%s'!", fieldValue);
                                }
                            }
                            else if ("isAd".equals( fieldName )) {
                                articleDescriptor.isAd = Boolean.valueOf( fieldValue );
                            }
                            else if ("adType".equals( fieldName ) ) {
                                articleDescriptor.adType = fieldValue;
                            }
                            else if ("shortTitle".equals( fieldName ) ) {
                                articleDescriptor.shortTitle = fieldValue;
                            }
                            else if ("adCategory".equals( fieldName ) ) {
                                articleDescriptor.adCategory = fieldValue;
                            }
                            else if ("category".equals( fieldName ) ) {
                                articleDescriptor.category = fieldValue;
                            }
                            else if ("version".equals( fieldName ) ) {
                                articleDescriptor.version = fieldValue;
                            }
                            else if ("shortAbstract".equals( fieldName ) ) {
                                articleDescriptor.shortAbstract = fieldValue;
                            }
                            else if ("authorUrl".equals( fieldName ) ) {
                                articleDescriptor.authorUrl = fieldValue;
                            }
                            else if ("department".equals( fieldName ) ) {
                                articleDescriptor.department = fieldValue;
                            }
                            else if ("advertiser".equals( fieldName ) ) {
                                articleDescriptor.advertiser = fieldValue;
                            }
                            else if ("articleText".equals( fieldName ) ) {
                                articleDescriptor.articleText = fieldValue;
                            }
                            else if ("importance".equals( fieldName ) ) {
                                articleDescriptor.importance = fieldValue;
                            }
                            else if ("published".equals(fieldName)) {
                                try {
                                    articleDescriptor.published = new Date(fieldValue);
                                } catch (IllegalArgumentException ex) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unreadable date '%s'!", fieldValue);
                                }
                            }
                            else if ("author".equals(fieldName)) {
                                articleDescriptor.author = fieldValue;
                            }
                            else if ("created".equals(fieldName)) {
                                try {
                                    articleDescriptor.created = new Date(fieldValue);
                                } catch (IllegalArgumentException ex) {
                                    DpsLog.w(DpsLogCategory.PARSING, "Unreadable date '%s'!", fieldValue);
                                }
                            }
                            else if ("keywords".equals( fieldName ) ) {
                                
                                // The parser is on the array's START_ARRAY; _parseStringArray
                                // reads up to its END_ARRAY, which keeps the metadata loop
                                // aligned.
                                articleDescriptor.keywords = _parseStringArray(jp);
                            }
                            else {
                                // skipChildren skips a nested object or array and does nothing for
                                // a scalar, so an unknown field of either kind is passed over.
                                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldName);
                                jp.skipChildren();
                            }
                        }
                    }
                }
                else {
                    // Skips a nested object or array of an unrecognized field.
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            // Falls through to the return, so parse still adds this partly filled descriptor.
            DpsLog.e(DpsLogCategory.PARSING, ex, "ArticleJsonParser.parseArticle failed");
        }
            
        return articleDescriptor;
    }
    
    /**
     * The parser must be on START_ARRAY. The method adds each element's text until END_ARRAY and
     * leaves the parser there; an empty array yields an empty list.
     */
    private static ArrayList<String> _parseStringArray( JsonParser jp ) throws IOException {
        
        ArrayList<String> stringList = new ArrayList<String>();
        
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            stringList.add(jp.getText());
        }
        
        return stringList;
    }
}
