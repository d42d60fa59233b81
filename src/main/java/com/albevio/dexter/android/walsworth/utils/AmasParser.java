/*
 * Reads a JSON permission response token by token and turns it into master accounts, each with its
 * permissions and publications. The public method opens a parser on the stream and hands it to a
 * chain of private readers. Each reader starts on the opening token of its structure and returns
 * on the matching closing token, so the caller's loop resumes in the right place. Accounts and
 * publications are built through the entity factory, and unknown fields are skipped.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.preflight.MasterAccount;
import com.albevio.dexter.android.walsworth.model.preflight.PreflightPublication;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses the AMAS authorization service responses.
 */
@Singleton
public class AmasParser {

    @Inject
    JsonFactory _jsonFactory;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    public AmasParser() {
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // AMAS Authorization Response Parsing
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public ArrayList<MasterAccount> parsePermissionResponse(InputStream response) throws IOException {
        JsonParser jp = null;
        try {
            // This nextToken moves onto the root START_OBJECT, which _parsePermissionResponse
            // expects as its starting point.
            jp = _jsonFactory.createParser(response);
            jp.nextToken();
            ArrayList<MasterAccount> accounts = _parsePermissionResponse(jp);
            jp.close();
            return accounts;
        }
        catch (JsonParseException e) {
            DpsLog.d(DpsLogCategory.PARSING, e);
            throw new IOException("Json parsing error : " + e.getMessage());
        }
        finally {
            if (jp != null) {
                try {
                    jp.close();
                }
                catch (IOException ioe) {
                    // ignored
                }
            }
        }
    }

    private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser jp) throws IOException {
        ArrayList<MasterAccount> accounts = new ArrayList<>();
        // skip to content
        jp.nextToken();
        if ("masters".equals(jp.getText())) {
            // move to array start
            jp.nextToken();
            // Each pass starts on an account's START_OBJECT and ends on its END_OBJECT; END_ARRAY
            // closes the masters list.
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                String id = null;
                String title = null;
                ArrayList<PreflightPublication> pubs = null;
                // master account object
                ArrayList<String> permissions = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    JsonToken token = jp.getCurrentToken();

                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        // Advances from the field name to its value, so the branches below read a
                        // scalar with getText or hand a START_ARRAY to a sub-reader.
                        jp.nextToken();
                        if ("id".equals(fieldName)) {
                            id = jp.getText();
                        }
                        else if ("title".equals(fieldName)) {
                            title = jp.getText();
                        }
                        else if ("permissions".equals(fieldName)) {
                            permissions = _parsePermissions(jp);
                        }
                        else if ("publications".equals(fieldName)) {
                            pubs = _parsePublications(jp);
                        }
                        else {
                            // skipChildren jumps past a nested object or array and leaves a scalar
                            // as is, so the next nextToken lands on the following field name.
                            jp.skipChildren();
                        }
                    }
                    else if (token == JsonToken.START_ARRAY) {
                        jp.skipChildren();
                    }
                    else if (token == JsonToken.START_OBJECT) {
                        jp.skipChildren();
                    }
                }

                // Accounts lacking an id or title are dropped, and permissions and pubs stay null
                // when their fields are absent. For example, masters holding {id a, title T,
                // permissions [r]} and {id b} yields only account a, with null publications.
                if (id != null && title != null) {
                    accounts.add(_entityFactory.createMasterAccount(id, title, permissions, pubs));
                }
            }
        }
        return accounts;
    }

    private ArrayList<PreflightPublication> _parsePublications(JsonParser jp) throws IOException {
        ArrayList<PreflightPublication> pubs = new ArrayList<>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            String id = null;
            String title = null;
            String name = null;
            ArrayList<String> permissions = null;
            Map<String, String> links = null;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                JsonToken token = jp.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    if ("id".equals(fieldName)) {
                        id = jp.getText();
                    }
                    else if ("title".equals(fieldName)) {
                        title = jp.getText();
                    }
                    else if ("name".equals(fieldName)) {
                        name = jp.getText();
                    }
                    else if ("permissions".equals(fieldName)) {
                        permissions = _parsePermissions(jp);
                    }
                    else if ("_links".equals(fieldName)) {
                        links = _parseLinks(jp);
                    }
                    else {
                        jp.skipChildren();
                    }
                }
                else if (token == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                }
                else if (token == JsonToken.START_OBJECT) {
                    jp.skipChildren();
                }
            }

            if (id != null && title != null) {
                // Only the producer link's href reaches the factory; a missing _links field or
                // producer entry passes null.
                pubs.add(_entityFactory.createPreflightPublication(id, title, name, links != null ? links.get("producer") : null, permissions));
            }

        }
        return pubs;
    }

    /**
     * Starts on the START_OBJECT of _links; each value must be an object, which is read for its
     * href. For example, {producer {href h1}, self {href h2}} maps producer to h1 and self to h2.
     */
    private Map<String,String> _parseLinks(JsonParser jp) throws IOException {
        Map<String, String> links = new HashMap<>();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            String href = null;
            jp.nextToken(); // START_OBJECT
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if ("href".equals(fieldName)) {
                    href = jp.getText();
                }
                else {
                    jp.skipChildren();
                }
            }
            if (href != null) {
                links.put(key, href);
            }
        }
        return links;
    }

    /**
     * Starts on a START_ARRAY and returns on its END_ARRAY; scalar elements that are not strings
     * are passed over, so [read, 3, write] gives [read, write].
     */
    private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException {
        ArrayList<String> permissions = new ArrayList<>();
        while ( jp.nextToken() != JsonToken.END_ARRAY) {
            JsonToken token = jp.getCurrentToken();
            if (token == JsonToken.VALUE_STRING) {
                permissions.add(jp.getValueAsString());
            }
        }
        return permissions;
    }

}
