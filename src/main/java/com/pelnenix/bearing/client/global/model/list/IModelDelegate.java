package com.pelnenix.bearing.client.global.model.list;

/**
 * Told about the load state of a model. getModel names the model the delegate shows.
 */
public interface IModelDelegate {

    IModel getModel();

    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidFailLoadWithError(IModel model, String error);

    void modelDidCancelLoad(IModel model);

    void modelDidChange(IModel model);
}
