package com.selvono.entity;

/**
 * An entry of the home-page work module list (LoginPresenter.workmoduleLists). Nothing fills it yet.
 */
public class WorkModule {
}
