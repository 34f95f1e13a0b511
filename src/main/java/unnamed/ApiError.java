/*
 * Holds an error code and message and renders them as a nested map, ready to become a JSON error
 * reply.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ApiError {
	private Integer code;
	private String message;
	
	public ApiError(int error, String _message) {
		this.code = error;
		this.message = _message;
	}
	
	/**
	 * Produces {error: {message, code}}, building fresh maps on every call.
	 */
	public Map<Object,Object> toMap(){
		Map<Object,Object> errors = new HashMap<Object,Object>();
		Map<Object,Object> map = new HashMap<Object,Object>();
		
		errors.put("message", message);
		errors.put("code", code);
		map.put("error", errors);
		
		return map;
	}
	
	
}
