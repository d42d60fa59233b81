/*
 * Reads the manifest.json saved in a shared resource's root directory into a
 * ManifestJsonDescriptor and stores it on that resource. If the resource already holds a parsed
 * manifest, doWork does nothing, so running it again is harmless. The operation cannot be
 * cancelled or paused.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonReader;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {

    private SharedResource _sharedResource;
    private StreamFactory _streamFactory;
    private FileUtils _fileUtils;
    private ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(SharedResource sharedResource,
                                     FileUtils fileUtils,
                                     StreamFactory streamFactory,
                                     ManifestJsonReader readManifestJson) {
        // The parse itself runs entirely inside doWork; no other step is scheduled here.
        super(true);
        _isCancelable = false;
        _isPausable = false;
        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = readManifestJson;
    }

    @Override
    public void doWork() throws Throwable {

        // A manifest that is already stored is never parsed again or replaced.
        if (_sharedResource.getManifestJson() == null) {
            String basePath = _sharedResource.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);

            // Path is the absolute root plus the separator plus the file name, e.g. root
            // /data/res1 gives /data/res1/manifest.json.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);

            // Any exception from opening or reading the file leaves doWork, because it declares
            // Throwable, and the resource keeps a null manifest.
            ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
            // Passes this operation and its key along with the parsed descriptor.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
        }
    }

    @Override
    public String getThreadDescription() {
        // The resource id names this operation's thread.
        return _sharedResource.getId();
    }
}
