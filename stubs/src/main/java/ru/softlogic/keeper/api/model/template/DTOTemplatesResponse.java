// Stand-in for the SmartKeeper API DTO DTOTemplatesResponse (ru.softlogic.keeper.api.model.template).
package ru.softlogic.keeper.api.model.template;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOTemplatesResponse extends DTOResponse {
}
