/*
 * Loads the document list for the current register code, asking for the PDF variant through isPDF,
 * and appends each parsed DEDocument to a list owned by the loader. Entries come from the data
 * array inside the response's data object, and each is loaded into a new DEDocument before
 * filtering. When the build flavor contains the flavor constant checked below, documents with a
 * null title, or with a title containing any of four listed words, are left out. Other flavors
 * keep every document.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.models.DEDocument;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEDocumentsLoader extends DEServiceCaller {
    /**
     * The list is not cleared by this class, so running the same loader twice appends the second
     * result after the first.
     */
    private final ArrayList<DEDocument> documents = new ArrayList<DEDocument>();

    public DEDocumentsLoader(Activity activity) {
        super(activity, "responsible", "getDocuments");
    }

    public ArrayList<DEDocument> getDocuments() {
        return documents;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject inputJSON = new JSONObject();
        inputJSON.put("registerCode", this.getRegisterCode());
        inputJSON.put("isPDF", true);
        JSONObject data = new JSONObject();
        return inputJSON;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        JSONArray jsonArray = outputJSON.getJSONObject("data").getJSONArray("data");

        // Documents are appended in the order the server returns them.
        for (int i = 0; i < jsonArray.length(); ++i) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            DEDocument doc = new DEDocument();
            doc.load(jsonObject);

            if (doc.getDocumentLink() != null && !doc.getDocumentLink().isEmpty()) {
                if (doc.getDocumentLink() != null) {
                    doc.setDocumentLink(doc.getDocumentLink());
                }
            }
            if (doc.getDocumentURL() != null && !doc.getDocumentURL().isEmpty()) {
                doc.setDocumentURL(doc.getDocumentURL());
            }

            // this flavor hides some document types
            if (BuildConfig.FLAVOR.contains(DEWhiteLabelFactory.FLAVOR_REDEDALTRO)) {
                // A document is kept only if its title is not null and contains none of the four
                // substrings; for example, a title containing "Boletim" is dropped.
                if (doc.getTitle() != null && !doc.getTitle().contains("Loja") && !doc.getTitle().contains("Carteirinha do Aluno")
                        && !doc.getTitle().contains("Grade de Horário") && !doc.getTitle().contains("Boletim"))
                    documents.add(doc);
            } else {
                documents.add(doc);
            }
        }
    }

}
