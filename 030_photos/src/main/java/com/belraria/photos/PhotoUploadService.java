/*
 * The contract for the upload back ends that PhotoService creates reflectively.
 */
package com.belraria.photos;

import com.belraria.accounts.Account;

public interface PhotoUploadService {

	public String photoUpload(Account account, String path );
}
