package unnamed;

public interface HttpCallback {

	void onResponse(HttpRequest request, HttpResponse2 response);

	void onFailure(Throwable t);
}
