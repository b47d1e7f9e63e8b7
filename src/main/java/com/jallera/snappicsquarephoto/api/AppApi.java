package com.jallera.snappicsquarephoto.api;

import com.jallera.snappicsquarephoto.models.AdListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface AppApi {
    // The list of the maker's apps, a JSON file under the base URL
    @GET("{name}")
    Call<AdListResponse> getAppData(@Path("name") String name);
}
