/*
 * Fetches articles.json from the given server over plain HTTP and parses it into article
 * descriptors on the injected executor. A one-count latch blocks the caller until that task
 * finishes, and the caller then reads the result the task left in a field.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadAndParseArticlesJsonOperation  {
	
	@Inject HttpUtils _httpUtils;
	@Inject ArticlesJsonParser _articlesJsonParser;
	@Inject	BackgroundExecutor _executor;
	
	private ArrayList<ArticleDescriptor> _articleDescriptors;

	public DownloadAndParseArticlesJsonOperation(){}

	/**
	 * Returns null if the call throws IOException, the status is unsuccessful or nothing was
	 * parsed. An earlier call's list on the same object is returned instead, because the field is
	 * never reset.
	 */
	public ArrayList<ArticleDescriptor> execute(final String server){
		final CountDownLatch latch = new CountDownLatch(1);
		_executor.execute(new Runnable(){
			@Override
			public void run() {
				String articlesJsonUrl = "http://" + server + "/articles.json";
				try{
					Request request = _httpUtils.createRequestBuilder()
							.url(articlesJsonUrl)
							.build();
					OkHttpClient client = _httpUtils.getHttpClient();

					Call call = client.newCall(request);
					Response response = call.execute();
					ResponseBody body = response.body();
					try{
						if(response.isSuccessful()){
							_articleDescriptors = _articlesJsonParser.parse(body.byteStream());
						}
					} finally {
						if (body != null) {
							body.close();
						}
					}
				} catch(IOException exception){
				} finally {
					// Counting down in finally releases the waiting caller on both success and
					// IOException.
					latch.countDown();
				}
			}
		});
		
		try{
			latch.await();
		} catch(InterruptedException e){}
		
		// The countDown/await pairing makes the task's write to the field visible on this thread.
		return _articleDescriptors;
	}
}
