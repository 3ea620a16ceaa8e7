// Stand-in for the SmartKeeper API DTO DTOChangePasswordResponse (ru.softlogic.keeper.api.model.options).
package ru.softlogic.keeper.api.model.options;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOChangePasswordResponse extends DTOResponse {
}
