/*
 * MRAID 2.0 for ads shown by MRDCreativeView. A command goes to the view as the URL
 * mraid://command?name=value&...; the view answers with mraid._update(values, event, args), which
 * takes the new state values and then fires the event.
 */
(function() {
	var props = {
		state: 'loading',
		placementType: 'inline',
		viewable: false,
		supports: {},
		currentPosition: {x: 0, y: 0, width: 0, height: 0},
		defaultPosition: {x: 0, y: 0, width: 0, height: 0},
		maxSize: {width: 0, height: 0},
		screenSize: {width: 0, height: 0}
	};
	var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
	var resizeProperties = null;
	var listeners = {};

	function copy(o) {
		var c = {};
		for (var k in o) {
			c[k] = o[k];
		}
		return c;
	}

	function call(command, params) {
		var query = [];
		for (var k in params) {
			query.push(k + '=' + encodeURIComponent(params[k]));
		}
		window.location = 'mraid://' + command + (query.length ? '?' + query.join('&') : '');
	}

	function fire(event, args) {
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args);
		}
	}

	window.mraid = {
		getVersion: function() { return '2.0'; },
		getState: function() { return props.state; },
		getPlacementType: function() { return props.placementType; },
		isViewable: function() { return props.viewable; },
		addEventListener: function(event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function(event, listener) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--) {
				if (!listener || list[i] === listener) {
					list.splice(i, 1);
				}
			}
		},
		open: function(url) { call('open', {url: url}); },
		close: function() { call('close', {}); },
		expand: function(url) {
			var params = {useCustomClose: expandProperties.useCustomClose};
			if (url) {
				params.url = url;
			}
			call('expand', params);
		},
		resize: function() {
			if (!resizeProperties) {
				fire('error', ['Resize properties are not set', 'resize']);
			} else {
				call('resize', resizeProperties);
			}
		},
		useCustomClose: function(flag) {
			expandProperties.useCustomClose = flag;
			call('useCustomClose', {useCustomClose: flag});
		},
		getExpandProperties: function() { return copy(expandProperties); },
		setExpandProperties: function(p) {
			for (var k in p) {
				if (k !== 'isModal') {
					expandProperties[k] = p[k];
				}
			}
		},
		getResizeProperties: function() { return resizeProperties && copy(resizeProperties); },
		setResizeProperties: function(p) { resizeProperties = copy(p); },
		getCurrentPosition: function() { return copy(props.currentPosition); },
		getDefaultPosition: function() { return copy(props.defaultPosition); },
		getMaxSize: function() { return copy(props.maxSize); },
		getScreenSize: function() { return copy(props.screenSize); },
		supports: function(feature) { return props.supports[feature] === true; },
		storePicture: function(url) { call('storePicture', {url: url}); },
		_update: function(values, event, args) {
			for (var k in values) {
				props[k] = values[k];
			}
			if (event) {
				fire(event, args || []);
			}
		}
	};
})();
